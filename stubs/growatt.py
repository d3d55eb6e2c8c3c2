#!/usr/bin/env python3
"""Stand-in for a Growatt inverter on its Modbus RTU line: a device, not rebuilt here.

It opens a pseudo-terminal in raw mode and links its device file at the path given on the command
line. It reads 8-byte requests (unit id, function code, address, quantity, CRC-16/Modbus low byte
first), drops a request whose CRC is wrong, and answers Read Holding Registers (function 3) for unit
1 from a register table that its simulated solar day computes at each request; another function
gets exception 1 and an address past the table gets exception 2.

usage: growatt.py PATH
"""
import math
import os
import struct
import sys
import time

from serial_line import open_line

UNIT = 1
REGISTERS = 128


def crc16(data):
    crc = 0xFFFF
    for byte in data:
        crc ^= byte
        for _ in range(8):
            crc = (crc >> 1) ^ 0xA001 if crc & 1 else crc >> 1
    return struct.pack('<H', crc)


def registers():
    """The register table, in tenths (hundredths for the frequency), as the inverter reports it."""
    t = time.time()
    sun = max(0.0, math.sin(t / 600))
    pv1_volts, pv1_amps = 350.0 * (0.5 + sun / 2), 8.0 * sun
    pv2_volts, pv2_amps = 340.0 * (0.5 + sun / 2), 7.5 * sun
    pv1_watts, pv2_watts = pv1_volts * pv1_amps, pv2_volts * pv2_amps
    output = (pv1_watts + pv2_watts) * 0.97
    table = [0] * REGISTERS

    def put32(address, value):
        table[address], table[address + 1] = (int(value) >> 16) & 0xFFFF, int(value) & 0xFFFF

    table[0] = 1 if sun > 0 else 0
    put32(1, (pv1_watts + pv2_watts) * 10)
    table[3], table[4] = int(pv1_volts * 10), int(pv1_amps * 10)
    put32(5, pv1_watts * 10)
    table[7], table[8] = int(pv2_volts * 10), int(pv2_amps * 10)
    put32(9, pv2_watts * 10)
    put32(11, output * 10)
    table[13] = 5000 + int(5 * math.sin(t / 13))
    table[14], table[15] = 2300 + int(20 * math.sin(t / 17)), int(output / 230 * 10)
    put32(16, output * 10)
    put32(26, (t % 86400) / 3600 * 10)
    put32(28, 123456 + t / 3600)
    put32(30, t / 360 % 100000)
    table[32], table[41] = 412, 398
    table[40] = 0
    return table


def answer(request):
    unit, function, address, quantity = struct.unpack('>BBHH', request[:6])
    if function != 3:
        return bytes([unit, function | 0x80, 1])
    if address + quantity > REGISTERS:
        return bytes([unit, function | 0x80, 2])
    values = registers()[address:address + quantity]
    return bytes([unit, function, 2 * quantity]) + struct.pack('>%dH' % quantity, *values)


def main():
    path = sys.argv[1]
    master, slave = open_line(path)
    print('growatt stand-in on %s' % path, flush=True)
    pending = b''
    while True:
        pending += os.read(master, 256)
        while len(pending) >= 8:
            request, pending = pending[:8], pending[8:]
            if crc16(request[:6]) != request[6:]:
                print('dropped request %s: invalid CRC' % request.hex(), flush=True)
                pending = b''
                break
            if request[0] != UNIT:
                continue
            reply = answer(request)
            os.write(master, reply + crc16(reply))
            print('read %s -> %s' % (request[:6].hex(), reply.hex()), flush=True)


if __name__ == '__main__':
    main()
