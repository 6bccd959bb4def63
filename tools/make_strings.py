#!/usr/bin/env python3
"""Writes src/main/resources/1.dat from tools/strings.txt in the format StringTable reads: a
DataOutputStream int count, then one writeUTF string per id. Run: python3 tools/make_strings.py"""
import os, struct

HERE = os.path.dirname(__file__)
COUNT = 206


def main():
    strings = [''] * COUNT
    for line in open(os.path.join(HERE, 'strings.txt'), encoding='utf-8'):
        if line.strip() and not line.startswith('#'):
            idx, text = line.rstrip('\n').split(': ', 1)
            strings[int(idx)] = text
    out = struct.pack('>i', COUNT)
    for text in strings:
        data = text.encode('utf-8')
        out += struct.pack('>H', len(data)) + data
    with open(os.path.join(HERE, '..', 'src', 'main', 'resources', '1.dat'), 'wb') as f:
        f.write(out)


if __name__ == '__main__':
    main()
