"""Stand-in routes for the radio service EspnAudioService talks to (com.solrotix.audio).

A caller passes the station feed as the service's API_URL extra:
    https://api.radio.example/v1/stations/<station>?apikey=<key>
The feed says what airs now: the day is cut into 30-minute shows, so the show, its end time and its
thumbnails follow from the clock. The stream and the thumbnails are made on request: a stream of
silent MP3 frames, and solid PNGs whose colour follows the show and whose size follows w/h.
"""
import struct, time, zlib

from standin import route

API, STREAM, IMAGES = "api.radio.example", "stream.radio.example", "images.radio.example"
SHOW_SECONDS = 1800
SHOWS = ["Morning Drive", "The Huddle", "Fantasy Focus", "Power Play", "Overtime", "Late Night"]


def iso(t):
    return time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime(t))


@route("GET", API, r"/v1/stations/([\w-]+)")
def station_feed(req, m):
    if not req.query.get("apikey"):
        return req.send({"error": "apikey required"}, 401)
    station = m.group(1)
    slot = int(time.time()) // SHOW_SECONDS
    name = SHOWS[slot % len(SHOWS)]
    tablet = {"href": "https://%s/shows/%d.png" % (IMAGES, slot),
              "HD": {"href": "https://%s/shows/%d-hd.png" % (IMAGES, slot)}}
    req.send({"stations": [{
        "id": sum(map(ord, station)),
        "headline": station.upper(),
        "links": {"source": {"mp3": {"bitrateDefault": {"href": "https://%s/%s.mp3" % (STREAM, station)}}}},
        "airing": {"headline": name, "startDate": iso(slot * SHOW_SECONDS),
                   "endDate": iso((slot + 1) * SHOW_SECONDS),
                   "show": {"headline": name, "thumbnails": {"tablet": tablet}}}}]})


@route("GET", STREAM, r"/[\w-]+\.mp3")
def stream(req, m):
    # MPEG-1 layer III, 128 kbit/s, 44.1 kHz: 417-byte frames whose zero side info decodes to silence.
    frame = b"\xff\xfb\x90\x64" + bytes(413)
    req.send(frame * int(req.query.get("seconds", "2")) * 38, ctype="audio/mpeg")


def png(width, height, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rows = b"".join(b"\x00" + bytes(rgb) * width for _ in range(height))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


@route("GET", IMAGES, r"/shows/(\d+)(-hd)?\.png")
def thumbnail(req, m):
    slot, hd = int(m.group(1)), bool(m.group(2))
    w = int(req.query.get("w") or (160 if hd else 64))
    h = int(req.query.get("h") or (90 if hd else 64))
    w, h = (w if w > 0 else h), (h if h > 0 else w)
    colour = ((slot * 53) % 256, (slot * 97) % 256, 255 if hd else 64)
    req.send(png(max(w, 1), max(h, 1), colour), ctype="image/png")
