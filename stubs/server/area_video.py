"""Stand-in for the video link service: a video link answers with one redirect to the playable
file, as EspnVideoPlayerActivity expects (it follows a single 301/302 by its Location header)."""
from standin import route

LINK_HOST = "link.video.example"
MEDIA_HOST = "media.video.example"


@route("GET", LINK_HOST, r"/v/(?P<clip>[\w-]+)")
def video_link(req, m):
    # The file name comes from the clip id, and the format from ?format= (mp4 by default).
    fmt = req.query.get("format", "mp4")
    location = "https://%s/clips/%s.%s" % (MEDIA_HOST, m.group("clip"), fmt)
    req.send("", 302, "text/plain", {"Location": location})

