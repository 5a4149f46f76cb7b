"""Sports SDK core: hosts for EspnNetworkManager (one it treats as the app's own, one it doesn't)
and the image CDN's combiner path that CombinerNetworkImageView loads."""
import struct, zlib
from standin import route

APP_HOST = "sdk.espn.example"      # isEspnUrl accepts it: gets identity headers and cookies
OTHER_HOST = "sdk.other.example"   # isEspnUrl refuses it
FAILS_LEFT = {}                    # /sdk/flaky/<key>?fails=N: answers 503 N times, then 200


def png(width, height, rgb):
    row = b"\x00" + bytes(rgb) * width
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height)) + chunk(b"IEND", b""))


@route("*", [APP_HOST, OTHER_HOST], r"/sdk/echo")
def echo(req, m):
    """JSON (or text with ?as=text) telling what arrived: method, headers, cookies, body."""
    seen = {"method": req.method, "query": req.query, "headers": {k: v for k, v in req.headers.items()},
            "cookies": req.cookies(), "body": req.body.decode("utf-8", "replace")}
    if req.query.get("as") == "text":
        return req.send("%s %s" % (req.method, req.query.get("say", "")), ctype="text/plain; charset=utf-8")
    return req.send(seen, 201 if req.method == "POST" else 200)


@route("GET", [APP_HOST, OTHER_HOST], r"/sdk/bytes")
def some_bytes(req, m):
    n = int(req.query.get("n", "16"))
    return req.send(bytes(i % 256 for i in range(n)), ctype="application/octet-stream")


@route("GET", [APP_HOST, OTHER_HOST], r"/sdk/image")
def image(req, m):
    w, h = int(req.query.get("w", "1")), int(req.query.get("h", "1"))
    return req.send(png(w, h, bytes.fromhex(req.query.get("rgb", "ff0000"))), ctype="image/png")


@route("GET", [APP_HOST, OTHER_HOST], r"/sdk/flaky/(\w+)")
def flaky(req, m):
    key = m.group(1)
    left = FAILS_LEFT.setdefault(key, int(req.query.get("fails", "1")))
    if left > 0:
        FAILS_LEFT[key] = left - 1
        return req.send({"error": "unavailable", "failsLeft": left - 1}, 503)
    return req.send({"key": key, "ok": True})


@route("GET", "images.host.example", r"/combiner/i")
def combiner(req, m):
    """The CDN's resizer: the image named by img, at w x h (1 x 1 when a size is missing)."""
    if not req.query.get("img"):
        return req.send({"error": "img missing"}, 400)
    return req.send(png(int(req.query.get("w", "1")), int(req.query.get("h", "1")), (0, 128, 255)), ctype="image/png")
