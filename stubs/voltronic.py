#!/usr/bin/env python3
"""Stand-in for a Voltronic (MKS) inverter: a device, not rebuilt here.

It opens a pseudo-terminal in raw mode and links its device file at the path given on the command
line. It reads commands framed as the probe frames them (text, CRC-16/XMODEM high byte first, CR),
logs every command it receives, and answers QMOD and QPIGS from its own simulated state, which
changes over time; any other command gets (NAK. Replies are '(' + fields + CRC + CR.

usage: voltronic.py PATH
"""
import math
import os
import sys
import time

from serial_line import open_line


def crc16(data):
    crc = 0
    for byte in data:
        crc ^= byte << 8
        for _ in range(8):
            crc = ((crc << 1) ^ 0x1021) if crc & 0x8000 else crc << 1
            crc &= 0xFFFF
    return crc


def frame(text):
    body = text.encode()
    crc = crc16(body)
    # The inverter never sends '(', CR or LF as a CRC byte: it adds one to such a byte.
    crc_bytes = bytes(b + 1 if b in (0x28, 0x0D, 0x0A) else b for b in (crc >> 8, crc & 0xFF))
    return body + crc_bytes + b'\r'


class Inverter:
    def __init__(self):
        self.started = time.time()

    def state(self):
        t = time.time() - self.started
        grid = (int(t) // 120) % 2 == 0            # the grid comes and goes every two minutes
        load = 400 + 300 * math.sin(t / 30)       # watts
        battery_volts = 51.2 + 1.5 * math.sin(t / 300)
        solar = max(0.0, 800 * math.sin(t / 600))
        return grid, load, battery_volts, solar

    def qmod(self):
        grid, _, _, _ = self.state()
        return '(L' if grid else '(B'

    def qpigs(self):
        grid, load, battery_volts, solar = self.state()
        grid_volts = 230.0 + 2 * math.sin(time.time() / 7) if grid else 0.0
        grid_freq = 50.0 if grid else 0.0
        charge = int(max(0.0, solar - load) / battery_volts) if grid or solar > load else 0
        discharge = 0 if charge or grid else int(load / battery_volts)
        capacity = int(min(100, max(0, (battery_volts - 48) * 20)))
        pv_current = solar / 120.0
        status1 = '00010' + ('110' if charge else '000')
        fields = [
            '%05.1f' % grid_volts, '%04.1f' % grid_freq, '%05.1f' % 230.0, '%04.1f' % 50.0,
            '%04d' % int(load * 1.1), '%04d' % int(load), '%03d' % int(load / 50), '%03d' % 390,
            '%05.2f' % battery_volts, '%03d' % charge, '%03d' % capacity, '%04d' % 38,
            '%04.1f' % pv_current, '%05.1f' % (120.0 if solar else 0.0), '%05.2f' % 0.0,
            '%05d' % discharge, status1, '00', '00', '%05d' % int(solar), '010']
        return '(' + ' '.join(fields)


def next_command(pending):
    """Splits off the first command: text and CRC, without the CR, and what follows it.

    A CR may also be a CRC byte, so a command ends at the first CR that follows a valid CRC, or
    at a CR that ends all that has arrived."""
    for end, byte in enumerate(pending):
        if byte == 0x0D and end >= 3 and (end == len(pending) - 1 or
                                         crc16(pending[:end - 2]).to_bytes(2, 'big') == pending[end - 2:end]):
            return pending[:end], pending[end + 1:]
    return None, pending


def main():
    path = sys.argv[1]
    master, slave = open_line(path)
    print('voltronic stand-in on %s' % path, flush=True)
    inverter = Inverter()
    pending = b''
    while True:
        pending += os.read(master, 256)
        command, pending = next_command(pending)
        while command is not None:
            text = command[:-2].decode(errors='replace')
            valid = crc16(command[:-2]).to_bytes(2, 'big') == command[-2:]
            print('received %s framed with CRC %s (%s)' % (text, command[-2:].hex().upper(),
                                                           'valid' if valid else 'invalid'), flush=True)
            reply = {'QMOD': inverter.qmod, 'QPIGS': inverter.qpigs}.get(text if valid else None, lambda: '(NAK')()
            os.write(master, frame(reply))
            print('answered %s' % reply, flush=True)
            command, pending = next_command(pending)


if __name__ == '__main__':
    main()
