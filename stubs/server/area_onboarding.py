"""Stand-in for the social-login connect service of the web sign-in (EspnNativeFbHandler): the
answer depends on the social token in the path, as the real service's does on the account behind
it: an unknown account must register, a known but unlinked one must sign in on the web, a linked one
gets its credentials."""
import hashlib
from standin import route


@route("GET", "connect.espn.example", r"/connect/([^/]+)")
def connect(req, m):
    token = m.group(1)
    if token.startswith("new-"):
        req.send({"type": "createAccount", "webViewUrl": "https://login.espn.example/register?token=" + token})
    elif token.startswith("link-"):
        req.send({"type": "login", "webViewUrl": "https://login.espn.example/login?token=" + token})
    else:
        swid = "{%s}" % hashlib.sha1(token.encode()).hexdigest()[:12].upper()
        req.send({"type": "complete", "BLUE": "blue-" + token, "RED": "red-" + token,
                  "swid": swid, "espnAuth": "auth-" + token})
