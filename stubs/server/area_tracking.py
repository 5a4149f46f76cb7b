"""Page-view/event tracking server (the provider's tracking server, e.g. w88.m.espn.go.com): records
each hit it gets; GET /tracking/received gives them back (?rsid= to filter), DELETE forgets them."""
from urllib.parse import unquote
from standin import route

TRACKING_HOSTS = ["w88.m.espn.go.com"]
RECEIVED = []
GIF = (b"GIF89a\x01\x00\x01\x00\x80\x00\x00\x00\x00\x00\xff\xff\xff!\xf9\x04\x01\x00\x00\x00\x00"
       b",\x00\x00\x00\x00\x01\x00\x01\x00\x00\x02\x02D\x01\x00;")


@route("GET", TRACKING_HOSTS, r"/b/ss/([^/]+)/.*")
def hit(req, m):
    RECEIVED.append({"host": req.host, "rsid": unquote(m.group(1)), "params": req.query})
    return req.send(GIF, ctype="image/gif")


@route("GET", TRACKING_HOSTS, r"/tracking/received")
def received(req, m):
    rsid = req.query.get("rsid")
    return req.send([h for h in RECEIVED if h["host"] == req.host and rsid in (None, h["rsid"])])


@route("DELETE", TRACKING_HOSTS, r"/tracking/received")
def forget(req, m):
    RECEIVED[:] = [h for h in RECEIVED if h["host"] != req.host]
    return req.send({"cleared": True})
