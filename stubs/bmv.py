#!/usr/bin/env python3
"""Stand-in for a Victron BMV battery monitor: a device, not rebuilt here.

It opens a pseudo-terminal in raw mode, links its device file at the path given on the command
line and writes a VE.Direct text block every second: label<TAB>value lines, each after CR LF,
ending with a Checksum line whose byte makes the block's bytes sum to 0 modulo 256. The values come
from its own simulated battery, which charges and discharges over time. Like a serial line, it
drops what nobody reads.

usage: bmv.py PATH
"""
import fcntl
import math
import os
import struct
import sys
import termios
import time

from serial_line import open_line

CAPACITY_AH = 200.0


class Battery:
    def __init__(self):
        self.charge_ah = 150.0
        self.consumed_ah = 0.0
        self.last = time.time()

    def block(self):
        now = time.time()
        amps = 20 * math.sin(now / 60)  # charging while positive
        self.charge_ah = min(CAPACITY_AH, max(0.0, self.charge_ah + amps * (now - self.last) / 3600))
        self.last = now
        volts = 24.0 + 2.5 * self.charge_ah / CAPACITY_AH + amps * 0.01
        soc = self.charge_ah / CAPACITY_AH
        ttg = int(self.charge_ah / -amps * 60) if amps < 0 else -1
        fields = [('PID', '0x203'), ('V', '%d' % (volts * 1000)), ('I', '%d' % (amps * 1000)),
                  ('P', '%d' % (volts * amps)), ('CE', '%d' % ((self.charge_ah - CAPACITY_AH) * 1000)),
                  ('SOC', '%d' % (soc * 1000)), ('TTG', '%d' % ttg), ('Alarm', 'OFF'), ('Relay', 'OFF'),
                  ('AR', '0'), ('BMV', '700'), ('FW', '0308')]
        text = b''.join(b'\r\n%s\t%s' % (label.encode(), value.encode()) for label, value in fields)
        text += b'\r\nChecksum\t'
        return text + bytes([(256 - sum(text) % 256) % 256])


def main():
    path = sys.argv[1]
    master, slave = open_line(path)
    print('bmv stand-in on %s' % path, flush=True)
    battery = Battery()
    while True:
        block = battery.block()
        unread = struct.unpack('i', fcntl.ioctl(slave, termios.FIONREAD, b'\0\0\0\0'))[0]
        if unread > 2 * len(block):
            termios.tcflush(slave, termios.TCIFLUSH)
        os.write(master, block)
        print('sent %s' % block[:-1].decode().replace('\r\n', ' ').replace('\t', '='), flush=True)
        time.sleep(1)


if __name__ == '__main__':
    main()
