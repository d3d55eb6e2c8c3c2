"""The serial line that the device stand-ins share: a pseudo-terminal in raw mode whose device file
is linked at a path, and unlinked again when the stand-in stops."""
import atexit
import os
import pty
import signal
import sys
import tty


def open_line(path):
    """Returns the pseudo-terminal's master and slave descriptors; the probe opens the slave at path."""
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    master, slave = pty.openpty()
    tty.setraw(slave)
    if os.path.lexists(path):
        os.remove(path)
    os.symlink(os.ttyname(slave), path)
    atexit.register(os.remove, path)
    return master, slave
