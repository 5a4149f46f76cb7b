"""Ad service stand-in (com.solrotix.adsdk): the ad XML, the segment cookie, tracking pings and
creative images, computed from the request. Not the real ad service.

Ad request: GET http://ad.doubleclick.net/<network>/adx/<key>;app=..;sz=WxH;ord=..[;int=][;dma=]
[;swid=][;seg=..]. The key picks the ad: "none" -> 404, "html" -> a script creative, "swipe" /
"expand" -> an expandable ad with two pages, else a landing banner. Every URL in the XML carries
the ord, and GET /standin/requests?ord=.. lists the ad requests and pings seen for it.
"""
import base64, binascii, struct, threading, zlib
from collections import defaultdict
from standin import route

AD_HOST = "ad.doubleclick.net"
BASE = "http://" + AD_HOST
SEEN = defaultdict(lambda: {"ads": [], "pings": []})
SEGMENT_FETCHES = defaultdict(int)
LOCK = threading.Lock()


def png(w, h):
    rgb = bytes([(w * 7) % 256, (h * 13) % 256, 160])
    raw = b"".join(b"\x00" + rgb * w for _ in range(h))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def component(ord_, i, w, h, script):
    creative = "%s/creative/%s-%d.js" % (BASE, ord_, i) if script else "%s/creative/%dx%d.png" % (BASE, w, h)
    click = ('link="%s/click/%s/%d" openFullBrowser="false"/>' % (BASE, ord_, i) if i == 0 else
             'clickTracker="%s/click/%s/%d?to=">http://advertiser.example/page%d</ClickThroughURL>' % (BASE, ord_, i, i))
    return ('<AdComponent width="%d" height="%d"><AdComponentTrackingURL>%s/track/%s/%d</AdComponentTrackingURL>'
            '<ClickThroughURL %s<CreativePath type="%d">%s</CreativePath></AdComponent>'
            % (w, h, BASE, ord_, i, click, 1 if script else 0, creative))


@route("GET", AD_HOST, r"/[^/]+/adx/(.*)")
def ad_xml(req, m):
    parts = m.group(1).split(";")
    key, params = parts[0], dict(p.split("=", 1) for p in parts[1:] if "=" in p)
    ord_ = params.get("ord", "0")
    with LOCK:
        SEEN[ord_]["ads"].append(req.path)
    if "none" in key:
        return req.send("no ad for " + key, 404, "text/plain")
    w, h = (int(v) for v in params.get("sz", "320x50").split("x"))
    script = "html" in key
    interaction = "expandSwipe" if "swipe" in key else "expand" if "expand" in key else "landing"
    comps = [component(ord_, 0, w, h, script)]
    if interaction != "landing":
        comps += [component(ord_, i, w, h * 5, script) for i in (1, 2)]
    xml = ('<?xml version="1.0" encoding="UTF-8"?><DLCK><MobileCreative version="1.2">'
           '<AdUnit creativeID="%s-%s" advertiserName="Stand-in Advertiser" type="%d" interactionType="%s" '
           'orientationTrackingURL="%s/track/%s/orientation">%s</AdUnit></MobileCreative></DLCK>'
           % (key, ord_, 1 if script else 0, interaction, BASE, ord_, "".join(comps)))
    req.send(xml, ctype="text/xml")


@route("GET", AD_HOST, r"/track/([^/]+)/(.*)")
def ping(req, m):
    with LOCK:
        SEEN[m.group(1)]["pings"].append(m.group(2))
    req.send(b"", ctype="image/gif")


@route("GET", AD_HOST, r"/creative/(\d+)x(\d+)\.png")
def creative_image(req, m):
    req.send(png(int(m.group(1)), int(m.group(2))), ctype="image/png")


@route("GET", AD_HOST, r"/creative/(.+)\.js")
def creative_script(req, m):
    req.send("function closeAd() { linklanguage.adCompleted('%s'); }" % m.group(1), ctype="application/javascript")


@route("GET", "cdn.example", r"/combiner/c")
def link_language(req, m):
    req.send("var linkLanguage = window.linklanguage;", ctype="application/javascript")


@route("GET", AD_HOST, r"/standin/requests")
def seen(req, m):
    with LOCK:
        req.send(SEEN[req.query.get("ord", "")])


def segments(swid):
    h = binascii.crc32(swid.encode("utf-8"))
    return {1000 + h % 50000: 1 + h % 7, 1000 + (h // 7) % 50000: 9}


@route("GET", "log.example", r"/log")
def segment_cookie(req, m):
    swid = req.cookies().get("SWID", "")
    if not swid:
        return req.send(b"", ctype="text/plain")
    with LOCK:
        SEGMENT_FETCHES[swid] += 1
    # each segment: 2-byte id, 4-byte value; 6-byte records need no base64 padding
    data = base64.b64encode(b"".join(struct.pack(">HI", k, v) for k, v in segments(swid).items())).decode()
    req.send(b"", ctype="text/plain", headers={"Set-Cookie": "CRBLM=CBLM-001:%s; Max-Age=3600; Path=/" % data})


@route("GET", "log.example", r"/segments")
def segment_list(req, m):
    swid = req.query.get("swid", "")
    with LOCK:
        req.send({"fetches": SEGMENT_FETCHES[swid], "segments": {str(k): str(v) for k, v in segments(swid).items()}})
