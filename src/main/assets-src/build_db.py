#!/usr/bin/env python3
"""Builds the bundled database from locations.sql and splits it into the four asset parts
(proven.db.001 .. proven.db.004) that DbHelper.copyDataBase joins back into proven.db.

Run from the repo root: python3 src/main/assets-src/build_db.py
user_version is 1, DbHelper's DATABASE_VERSION, so SQLiteOpenHelper neither creates nor upgrades
it. Only locations is in the file: DbHelper.createTables then makes all of the app's own tables.
"""
import os
import sqlite3
import tempfile

HERE = os.path.dirname(os.path.abspath(__file__))
ASSETS = os.path.join(HERE, '..', 'assets')
PARTS = 4


def main():
    fd, path = tempfile.mkstemp(suffix='.db')
    os.close(fd)
    os.remove(path)
    try:
        db = sqlite3.connect(path)
        with open(os.path.join(HERE, 'locations.sql')) as f:
            db.executescript(f.read())
        db.execute('PRAGMA user_version = 1')
        db.commit()
        db.execute('VACUUM')
        db.close()
        with open(path, 'rb') as f:
            data = f.read()
    finally:
        if os.path.exists(path):
            os.remove(path)
    size = -(-len(data) // PARTS)
    for i in range(PARTS):
        with open(os.path.join(ASSETS, 'proven.db.%03d' % (i + 1)), 'wb') as f:
            f.write(data[i * size:(i + 1) * size])


if __name__ == '__main__':
    main()
