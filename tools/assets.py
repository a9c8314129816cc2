# Writes the blank placeholder assets under src/main/resources (DESIGN.md section 2): plain
# single-colour paletted PNGs, the +7 image packs, region tables, char data, earth.data, a MIDI.
# Run once from the project root: python3 tools/assets.py
import os, struct, zlib

R = 'src/main/resources/data/'

def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))

def png(w, h, rgb):
    # IHDR then PLTE at once, so the palette data starts at byte 41
    raw = b''.join(b'\0' + b'\0' * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', bytes(rgb)) + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))

def write(path, data):
    os.makedirs(os.path.dirname(R + path), exist_ok=True)
    open(R + path, 'wb').write(data)

def ints(values):
    return struct.pack('>i', len(values)) + b''.join(struct.pack('>i', v) for v in values)

def pack(name, pngs):
    body = b''.join(pngs)
    write('pic/' + name + '.png', struct.pack('>i', len(pngs)) + b''.join(struct.pack('>i', len(p)) for p in pngs)
          + bytes((b + 7) & 255 for b in body))

def colour(n):
    return ((n * 53) % 200 + 40, (n * 97) % 200 + 40, (n * 151) % 200 + 40)

def sheet(set_id, sizes):
    # one sheet, every region starting at its top left corner
    pack('%02d' % set_id, [png(max(s[0] for s in sizes), max(s[1] for s in sizes), colour(set_id))])
    write('dat/r%d.data' % set_id, ints([v for s in sizes for v in (0, 0, s[0], s[1])]))

def frames(n, w, h, special={}):
    return [special.get(i, (w, h)) for i in range(n)]

pack('00', [png(120, 60, colour(1)), png(120, 16, colour(2)), png(10, 10, colour(3)),
            png(200, 120, colour(4)), png(200, 120, colour(5))])
sheet(26, frames(101, 8, 12, dict((i, (16, 16)) for i in range(90, 101))))
sheet(27, frames(38, 10, 10, {0: (60, 50), 4: (20, 36), 5: (20, 36), 6: (20, 36), 7: (20, 36), 8: (50, 50),
                              9: (50, 50), 32: (96, 20), 33: (60, 20), 34: (210, 30), 35: (8, 26),
                              36: (16, 26), 37: (8, 26)}))
sheet(42, frames(24, 48, 48))
sheet(43, frames(161, 20, 16))
sheet(44, frames(49, 24, 24))
sheet(46, frames(21, 40, 40))
sheet(48, frames(20, 24, 24))
sheet(34, frames(8, 16, 16))
sheet(35, frames(9, 24, 24, {0: (202, 154)}))
sheet(36, frames(8, 24, 24, {7: (160, 40)}))
for s in (7, 14, 18, 20, 22, 23, 25, 33, 45, 47):
    sheet(s, frames(8, 32, 48))
for s in (15, 16, 17, 21):
    sheet(s, frames(8, 40, 60))
for s in (12, 13):
    pack('%02d' % s, [png(80, 80, colour(s)), png(40, 40, colour(s + 1))])
for n in range(4):
    pal = bytes(colour(n + 60))
    write('ch/c%d.data' % n, struct.pack('>i', 11) + pal + struct.pack('>I', zlib.crc32(b'PLTE' + pal)))
write('pic/b.png', png(240, 176, (20, 60, 90)))
write('pic/100.png', png(100, 60, colour(100)))
write('pic/yes.png', png(40, 20, (0, 160, 0)))
write('pic/no.png', png(40, 20, (160, 0, 0)))
for n in range(5):
    write('pic/b/%d.png' % n, png(80, 100, colour(n + 70)))
for n in range(4):
    write('pic/z/%d.png' % n, png(240, 200, colour(n + 80)))
write('dat/earth.data', ints([0, 4, 8, 2, 6]))
# format 0 MIDI: one track, one note
track = b'\x00\x90\x3c\x40\x60\x80\x3c\x00\x00\xff\x2f\x00'
write('snd/title.mid', b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track)
