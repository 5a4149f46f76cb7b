"""Stand-in for the favorites (composer), fan preferences and in-app messaging services.

Everything is kept in memory and computed from the requests:
- composer  https://composer.espn.example/v1/...  favorites per SWID cookie (an auth cookie is
  needed): GET favorites, GET user, POST favorites/(sports|teams)/(add|remove)?ids=a,b,
  POST favorites/order?...&(sports|teams)=id:order,...
- fan       https://fan.espn.example/v2/...  preferences per fan id (a SWID): GET fans/<id>,
  POST fans/<id> creates the fan, POST fans/<id>/preferences adds (404 for an unknown fan),
  DELETE fans/<id>/preferences?&id=a&id=b, POST fans/<id>/preferences/<pref> updates, GET user.
  Needs the X-Personalization-Source header. Recommendations: the sports of followed teams that
  are not followed themselves.
- messages  https://messaging.espn.example/v1/messages  POST keeps a feed {appKey, version?,
  lang?, message?, rating?}; GET ?appKey=&platform=&version=&lang= answers the latest kept feed
  for that app whose version and language (when given) match, else {}.
"""
from urllib.parse import unquote, parse_qs

from standin import route

COMPOSER = "composer.espn.example"
FAN = "fan.espn.example"
MESSAGING = "messaging.espn.example"

favorites = {}   # SWID -> {"sports": [[id, order]], "teams": [...]}
fans = {}        # fan id -> [preference dicts]
messages = []    # kept feeds, oldest first


def user(req):
    jar = req.cookies()
    swid = jar.get("SWID", "").upper()
    if not swid or not (jar.get("BLUE") or jar.get("espn_s2")):
        req.send({"error": "not signed in"}, 401)
        return None
    return swid


def favorites_of(swid):
    return favorites.setdefault(swid, {"sports": [], "teams": []})


def composer_feed(swid):
    fav = favorites_of(swid)
    return {kind: [{"id": i, "sortOrder": o} for i, o in fav[kind]] for kind in fav}


@route("GET", COMPOSER, r"/v1/favorites")
def composer_fetch(req, m):
    swid = user(req)
    if swid:
        req.send(composer_feed(swid))


@route("GET", COMPOSER, r"/v1/user")
def composer_user(req, m):
    swid = user(req)
    if swid:
        fav = favorites_of(swid)
        req.send({"swid": swid, "favoriteCount": len(fav["sports"]) + len(fav["teams"])})


@route("POST", COMPOSER, r"/v1/favorites/(sports|teams)/(add|remove)")
def composer_modify(req, m):
    swid = user(req)
    if not swid:
        return
    items = favorites_of(swid)[m.group(1)]
    ids = [i for i in req.query.get("ids", "").split(",") if i]
    if not ids:
        return req.send({"error": "no ids"}, 400)
    if m.group(2) == "add":
        for i in ids:
            if i not in [x[0] for x in items]:
                items.append([i, str(len(items) + 1)])
    else:
        items[:] = [x for x in items if x[0] not in ids]
    req.send(composer_feed(swid))


@route("POST", COMPOSER, r"/v1/favorites/order")
def composer_order(req, m):
    swid = user(req)
    if not swid:
        return
    fav = favorites_of(swid)
    for kind in ("sports", "teams"):
        if kind in req.query:
            order = dict(p.split(":", 1) for p in req.query[kind].split(",") if ":" in p)
            for item in fav[kind]:
                item[1] = order.get(item[0], item[1])
            fav[kind].sort(key=lambda x: int(x[1]) if x[1].isdigit() else 1 << 30)
    req.send(composer_feed(swid))


def fan_request(req):
    if not req.headers.get("X-Personalization-Source"):
        req.send({"error": "X-Personalization-Source missing"}, 400)
        return False
    return True


def fan_id(m):
    return unquote(m.group(1)).upper()


def fan_feed(fid):
    prefs = fans[fid]
    followed = {(p.get("metaData") or {}).get("sportId") for p in prefs if p.get("typeId") == 1}
    recs = []
    for p in prefs:
        meta = p.get("metaData") or {}
        sport = meta.get("sportId")
        if p.get("typeId") != 1 and sport and sport not in followed:
            followed.add(sport)
            recs.append({"id": "sport-" + sport, "typeId": 1,
                         "metaData": {"sportId": sport, "sport": meta.get("sport")}})
    return {"id": fid, "preferences": prefs, "recommendations": recs}


@route("GET", FAN, r"/v2/fans/([^/]+)")
def fan_fetch(req, m):
    if fan_request(req):
        fid = fan_id(m)
        if fid not in fans:
            return req.send({"error": "unknown fan"}, 404)
        req.send(fan_feed(fid))


@route("POST", FAN, r"/v2/fans/([^/]+)")
def fan_create(req, m):
    if fan_request(req):
        fid = fan_id(m)
        fans.setdefault(fid, [])
        req.send(fan_feed(fid), 201)


@route("POST", FAN, r"/v2/fans/([^/]+)/preferences")
def fan_add(req, m):
    if not fan_request(req):
        return
    fid = fan_id(m)
    if fid not in fans:
        return req.send({"error": "unknown fan"}, 404)
    body = req.json_body()
    for pref in body if isinstance(body, list) else [body]:
        if not isinstance(pref, dict) or not pref.get("id"):
            return req.send({"error": "a preference needs an id"}, 400)
        fans[fid] = [p for p in fans[fid] if p["id"] != pref["id"]] + [pref]
    req.send(fan_feed(fid))


@route("DELETE", FAN, r"/v2/fans/([^/]+)/preferences")
def fan_remove(req, m):
    if not fan_request(req):
        return
    fid = fan_id(m)
    if fid not in fans:
        return req.send({"error": "unknown fan"}, 404)
    ids = parse_qs(req.raw_query).get("id", [])
    fans[fid] = [p for p in fans[fid] if p["id"] not in ids]
    req.send(fan_feed(fid))


@route("POST", FAN, r"/v2/fans/([^/]+)/preferences/([^/]+)")
def fan_update(req, m):
    if not fan_request(req):
        return
    fid, pid = fan_id(m), unquote(m.group(2))
    pref = next((p for p in fans.get(fid, []) if p["id"] == pid), None)
    if pref is None:
        return req.send({"error": "unknown preference"}, 404)
    pref.update(req.json_body() or {})
    pref["id"] = pid
    req.send(fan_feed(fid))


@route("GET", FAN, r"/v2/user")
def fan_user(req, m):
    if fan_request(req):
        swid = user(req)
        if swid:
            req.send({"swid": swid, "isFan": swid in fans})


@route("POST", MESSAGING, r"/v1/messages")
def messages_keep(req, m):
    feed = req.json_body()
    if not isinstance(feed, dict) or not feed.get("appKey"):
        return req.send({"error": "a feed needs an appKey"}, 400)
    messages.append(feed)
    req.send({"kept": len(messages)}, 201)


@route("GET", MESSAGING, r"/v1/messages")
def messages_serve(req, m):
    q = req.query
    for feed in reversed(messages):
        if feed["appKey"] == q.get("appKey") and q.get("platform") == "android" \
                and feed.get("version", q.get("version")) == q.get("version") \
                and feed.get("lang", q.get("lang")) == q.get("lang"):
            return req.send({k: feed[k] for k in ("message", "rating") if k in feed})
    req.send({})
