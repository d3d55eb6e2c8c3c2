#!/usr/bin/env python3
"""Stand-in for a Morningstar TS-MPPT-60 charge controller on Modbus TCP: a device, not rebuilt here.

It listens on 127.0.0.1 at the port given on the command line and answers Read Holding Registers
(function 3) from a register table that its simulated charge controller computes at each request:
voltages and currents are scaled by V_PU and I_PU (n * PU * 2^-15) and powers by both
(n * V_PU * I_PU * 2^-17), as the controller reports them. Another function gets exception 1 and
an address past the table gets exception 2.

usage: tsmppt60.py PORT
"""
import math
import socketserver
import struct
import sys
import time

V_PU, I_PU = 180.0, 80.0
REGISTERS = 64


def registers():
    t = time.time()
    sun = max(0.0, math.sin(t / 600))
    battery_volts = 52.0 + 2.0 * sun
    battery_amps = 40.0 * sun
    array_volts, array_amps = 95.0 * (0.6 + 0.4 * sun), 22.0 * sun
    table = [0] * REGISTERS
    table[0], table[1] = int(V_PU), int(V_PU % 1 * 65536)
    table[2], table[3] = int(I_PU), int(I_PU % 1 * 65536)
    table[4] = 0x0123

    def volts(v):
        return int(v / V_PU * 2 ** 15)

    def amps(a):
        return int(a / I_PU * 2 ** 15)

    def watts(w):
        return int(w / V_PU / I_PU * 2 ** 17)

    table[24], table[25], table[26] = volts(battery_volts), volts(battery_volts + 0.1), volts(battery_volts - 0.1)
    table[27], table[28], table[29] = volts(array_volts), amps(battery_amps), amps(array_amps)
    table[30], table[31] = int(12.1 / 18.612 * 2 ** 15), int(3.3 / 6.6 * 2 ** 15)
    table[32], table[33], table[34] = int(12.0 / 18.612 * 2 ** 15), int(1.8 / 3.2 * 2 ** 15), int(1.5 / 3.2 * 2 ** 15)
    table[35], table[36], table[37] = 31 + int(10 * sun), 22, 21
    table[38], table[39] = volts(battery_volts), amps(battery_amps)
    table[49] = 6 if sun > 0 else 4
    table[50] = 5 if sun > 0 else 3
    table[58], table[59] = watts(battery_volts * battery_amps), watts(array_volts * array_amps)
    table[60], table[61], table[62] = watts(array_volts * array_amps * 1.05), volts(array_volts), volts(array_volts * 1.2)
    return table


class Handler(socketserver.BaseRequestHandler):
    def handle(self):
        while True:
            header = self.request.recv(7, 0x100)  # MSG_WAITALL
            if len(header) < 7:
                return
            transaction, protocol, length, unit = struct.unpack('>HHHB', header)
            pdu = self.request.recv(length - 1, 0x100)
            function = pdu[0]
            if function != 3:
                reply = bytes([function | 0x80, 1])
            else:
                address, quantity = struct.unpack('>HH', pdu[1:5])
                if address + quantity > REGISTERS:
                    reply = bytes([function | 0x80, 2])
                else:
                    values = registers()[address:address + quantity]
                    reply = bytes([function, 2 * quantity]) + struct.pack('>%dH' % quantity, *values)
            self.request.sendall(struct.pack('>HHHB', transaction, protocol, len(reply) + 1, unit) + reply)
            print('read %s -> %s' % (pdu.hex(), reply.hex()), flush=True)


def main():
    port = int(sys.argv[1])
    socketserver.ThreadingTCPServer.allow_reuse_address = True
    with socketserver.ThreadingTCPServer(('127.0.0.1', port), Handler) as server:
        print('tsmppt60 stand-in on 127.0.0.1:%d' % port, flush=True)
        server.serve_forever()


if __name__ == '__main__':
    main()
