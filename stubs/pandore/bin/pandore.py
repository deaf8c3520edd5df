# Stand-in helper module for the Pandore operator library, written for this project (Ariane).
# It is not Pandore: it only gives the stand-in operators of this folder what they share,
# namely reading and writing .pan grey images, parsing the command line and keeping the status
# that pstatus prints.
"""Shared code of the stand-in Pandore operators.

.pan layout, as fr.syronex.pantheon.imageio.PandoreImageDecoder reads it (48-byte header):
  0   9 bytes  magic "PANDORE04"
  9   1 byte   encoder (skipped by the decoder)
  10  2 bytes  version (skipped)
  12  4 bytes  object type, 5 = Img2duc (2-D unsigned char). Written big-endian; a value read
               big-endian above 0xFFFF means the file is little-endian.
  16  20 bytes identifier / date (skipped), written as zeros
  36  4 bytes  reserved (skipped), written as 0
  40  4 bytes  height
  44  4 bytes  width
  48  height * width bytes, row after row.
"""

import math
import os
import struct
import sys
import tempfile

MAGIC = b"PANDORE04"
IMG2DUC = 5
HEADER_SIZE = 48


class PandoreError(Exception):
    """An error reported on stderr before the operator exits with a non-zero value."""


class Image:
    """A 2-D grey image of unsigned chars."""

    def __init__(self, width, height, data=None):
        if width <= 0 or height <= 0:
            raise PandoreError("bad image size %dx%d" % (width, height))
        self.width = width
        self.height = height
        self.data = bytearray(width * height) if data is None else bytearray(data)

    def same_size(self, other):
        return self.width == other.width and self.height == other.height


def _read_bytes(path):
    try:
        if path == "-":
            return sys.stdin.buffer.read()
        with open(path, "rb") as stream:
            return stream.read()
    except OSError as error:
        raise PandoreError("cannot read %s: %s" % (path, error.strerror or error))


def read_image(path):
    """Reads an Img2duc .pan file (either byte order)."""
    raw = _read_bytes(path)
    if len(raw) < HEADER_SIZE or raw[:9] != MAGIC:
        raise PandoreError("%s: not a Pandore file (bad header)" % path)
    order = ">"
    kind = struct.unpack(">i", raw[12:16])[0]
    if kind > 0xFFFF or kind < 0:
        order = "<"
        kind = struct.unpack("<i", raw[12:16])[0]
    if kind != IMG2DUC:
        raise PandoreError("%s: object type %d is not a 2-D unsigned char image" % (path, kind))
    height, width = struct.unpack(order + "ii", raw[40:48])
    if height <= 0 or width <= 0:
        raise PandoreError("%s: bad image size %dx%d" % (path, width, height))
    pixels = raw[HEADER_SIZE:HEADER_SIZE + width * height]
    if len(pixels) != width * height:
        raise PandoreError("%s: truncated image data" % path)
    return Image(width, height, pixels)


def write_image(path, image):
    """Writes an Img2duc .pan file, big-endian."""
    header = (MAGIC + b"\0" + b"\0\0" + struct.pack(">i", IMG2DUC) + bytes(20)
              + struct.pack(">iii", 0, image.height, image.width))
    try:
        if path == "-":
            sys.stdout.buffer.write(header + bytes(image.data))
            sys.stdout.buffer.flush()
            return
        with open(path, "wb") as stream:
            stream.write(header)
            stream.write(image.data)
    except OSError as error:
        raise PandoreError("cannot write %s: %s" % (path, error.strerror or error))


def clip(value):
    """Rounds to the nearest integer and clips to 0..255."""
    return max(0, min(255, int(math.floor(value + 0.5))))


def apply_mask(result, mask, fallback=None):
    """Where the mask is 0, the result takes the fallback image's pixel (or 0)."""
    if mask is None:
        return result
    if not mask.same_size(result):
        raise PandoreError("the mask does not have the size of the image")
    for index, value in enumerate(mask.data):
        if value == 0:
            result.data[index] = fallback.data[index] if fallback is not None else 0
    return result


# --------------------------------------------------------------------------------------------
# Status kept for pstatus.

def status_path():
    """$PANDORE_STATUS if set, otherwise ~/.pandore/status."""
    path = os.environ.get("PANDORE_STATUS")
    if path:
        return path
    return os.path.join(os.path.expanduser("~"), ".pandore", "status")


def format_value(value):
    """127.5 -> "127.5", 127.0 -> "127"."""
    text = "%.6f" % value
    return text.rstrip("0").rstrip(".") if "." in text else text


def write_status(text):
    path = status_path()
    folder = os.path.dirname(path) or "."
    try:
        os.makedirs(folder, exist_ok=True)
        handle, temporary = tempfile.mkstemp(prefix=".status", dir=folder)
        with os.fdopen(handle, "w") as stream:
            stream.write(text + "\n")
        os.replace(temporary, path)
    except OSError as error:
        sys.stderr.write("cannot write the status in %s: %s\n" % (path, error))


def read_status():
    """The last status, or None when no operator has written one."""
    try:
        with open(status_path()) as stream:
            return stream.read().strip()
    except OSError:
        return None


# --------------------------------------------------------------------------------------------
# Command line: command [-m mask] params... inputs... outputs...  ("-m mask" may stand anywhere)

def parse_arguments(name, usage, argv, parameters, inputs, outputs, optional_outputs=0):
    """Returns (mask path or None, parameter strings, input paths, output paths)."""
    if "-h" in argv or "--help" in argv:
        sys.stdout.write("usage: %s %s\n" % (name, usage))
        sys.exit(0)
    mask = None
    rest = []
    index = 0
    while index < len(argv):
        if argv[index] == "-m":
            if index + 1 >= len(argv):
                raise PandoreError("-m needs a mask file\nusage: %s %s" % (name, usage))
            mask = argv[index + 1]
            index += 2
        else:
            rest.append(argv[index])
            index += 1
    fixed = parameters + inputs + outputs - optional_outputs
    if not fixed <= len(rest) <= parameters + inputs + outputs:
        raise PandoreError("wrong number of arguments\nusage: %s %s" % (name, usage))
    return (mask, rest[:parameters], rest[parameters:parameters + inputs],
            rest[parameters + inputs:])


def number(text, what):
    try:
        return float(text)
    except ValueError:
        raise PandoreError("%s must be a number, not '%s'" % (what, text))


def run(name, body):
    """Runs body(); on error prints the message, stores FAILURE and exits 1."""
    try:
        status = body()
    except PandoreError as error:
        sys.stderr.write("%s: %s\n" % (name, error))
        write_status("FAILURE")
        sys.exit(1)
    write_status(status if status is not None else "SUCCESS")
    sys.exit(0)
