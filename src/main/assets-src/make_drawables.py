#!/usr/bin/env python3
"""Writes the placeholder PNGs under src/main/res/drawable: one solid shape each, no art.

Run from the repo root: python3 src/main/assets-src/make_drawables.py
Colours tell the states apart (favorite amber / not favorite gray, lock red / unlock green,
apply green / applied blue / disabled dark gray) and stay dark enough for white button text.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'res', 'drawable')


def rgb(hex_colour):
    return tuple(int(hex_colour[i:i + 2], 16) for i in (1, 3, 5)) + (255,)


def write_png(name, width, height, pixel):
    rows = b''.join(b'\x00' + b''.join(bytes(pixel(x, y)) for x in range(width)) for y in range(height))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)

    png = (b'\x89PNG\r\n\x1a\n'
           + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
           + chunk(b'IDAT', zlib.compress(rows, 9))
           + chunk(b'IEND', b''))
    with open(os.path.join(OUT, name + '.png'), 'wb') as f:
        f.write(png)


CLEAR = (0, 0, 0, 0)


def circle(name, colour, size=48, diameter=40):
    c, r = (size - 1) / 2.0, diameter / 2.0
    write_png(name, size, size, lambda x, y: rgb(colour) if (x - c) ** 2 + (y - c) ** 2 <= r * r else CLEAR)


def square(name, colour, size=48, side=40):
    lo, hi = (size - side) // 2, (size + side) // 2
    write_png(name, size, size, lambda x, y: rgb(colour) if lo <= x < hi and lo <= y < hi else CLEAR)


def box(name, fill, width, height, border=None, edge=2):
    def pixel(x, y):
        if border and (x < edge or y < edge or x >= width - edge or y >= height - edge):
            return rgb(border)
        return rgb(fill)
    write_png(name, width, height, pixel)


def main():
    os.makedirs(OUT, exist_ok=True)
    # icons
    circle('ic_launcher', '#2E7D32')
    square('ic_action_side_navigation', '#E0E0E0', side=30)
    circle('ic_navigation_cancel', '#9E9E9E', diameter=32)
    circle('ic_favorite_dark', '#FFB300')
    circle('ic_not_favorite_dark', '#C8C8C8')
    circle('ic_reply_dark', '#1565C0')
    # resume rows: the lock is the background square, the file type the circle drawn over it
    square('icon_lock', '#C62828', side=48)
    square('icon_unlock', '#43A047', side=48)
    circle('pdf', '#6A1B9A', diameter=34)
    circle('x_office_document', '#1E88E5', diameter=34)
    circle('text_plain', '#757575', diameter=34)
    circle('text_enriched', '#F57C00', diameter=34)
    circle('document', '#00838F', diameter=34)
    square('darkgray_folder', '#424242', side=36)
    circle('go_up', '#8D6E63', diameter=34)
    # resume import options
    circle('ic_create_resume', '#43A047')
    circle('ic_mail', '#1E88E5')
    circle('ic_computer', '#546E7A')
    circle('ic_dropbox', '#0061FE')
    circle('ic_suggest', '#F4511E')
    # button backgrounds (white text on the dark ones, black on light gray)
    box('green_rounded_with_border', '#388E3C', 96, 40, '#1B5E20')
    box('blue_rounded_with_border', '#1565C0', 96, 40, '#0D47A1')
    box('dark_gray_rounded_with_border', '#424242', 96, 40, '#212121')
    box('light_gray_rounded_border', '#D6D6D6', 96, 40, '#9E9E9E')
    # screen backgrounds (dark text goes on them)
    box('splash_screen_background', '#DCEBF7', 32, 32)
    box('whitey', '#FFFFFF', 16, 16)
    # tutorial panels
    box('favorites_howto', '#FFF3C4', 193, 216, '#FFB300', 3)
    box('appliedto_howto', '#D6E6F7', 193, 215, '#1565C0', 3)
    box('search_list_tutorial', '#DDEFD9', 193, 215, '#388E3C', 3)
    box('sync_howto', '#E8DDF2', 193, 215, '#6A1B9A', 3)


if __name__ == '__main__':
    main()
