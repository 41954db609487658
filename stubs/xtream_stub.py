#!/usr/bin/env python3
"""Stand-in for the IPTV provider's Xtream server and for the app's update server (tests and local runs).

Usage: python3 stubs/xtream_stub.py [PORT] [CATALOGUE]   (PORT 0 picks a free port; the port is printed)
Serves on 127.0.0.1, from stubs/catalogue.json:
  /player_api.php?username=&password=[&action=...]   account info, categories, streams, series info, short EPG
  /live|movie|series/USER/PASS/ID.EXT                 the streams (a few bytes, or a silent WAV of wav_seconds;
                                                     unknown ids answer 404)
  /trailer/NAME                                      trailers
  /update/CHANNEL.json, /update/NAME.apk             the update document of a channel and its APK
"""
import json, os, struct, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))
CAT = json.load(open(sys.argv[2] if len(sys.argv) > 2 else os.path.join(HERE, "catalogue.json"), encoding="utf-8"))


def vod_streams():
    f = CAT["vod_filler"]
    filler = [{"stream_id": f["first_id"] + n, "name": f["name"] % (n + 1), "category_id": f["category_id"]}
              for n in range(f["count"])]
    return CAT["vod_streams"] + filler


def account(user, password):
    return next((a for a in CAT["accounts"] if a["username"] == user and a["password"] == password), None)


def episodes(series_id):
    s = next((s for s in CAT["series"] if str(s["series_id"]) == series_id), None)
    return None if s is None else s["seasons"]


def player_api(q, acc, host):
    if acc is None:
        return {"user_info": {"auth": 0}}
    action = q.get("action")
    if action is None:
        info = {k: v for k, v in acc.items() if k != "password"}
        info["auth"] = 1
        return {"user_info": info, "server_info": {"timezone": "UTC"}}
    strip = lambda rows, drop: [{k: v for k, v in r.items() if k not in drop} for r in rows]
    if action == "get_live_categories": return CAT["live_categories"]
    if action == "get_vod_categories": return CAT["vod_categories"]
    if action == "get_series_categories": return CAT["series_categories"]
    if action == "get_live_streams": return strip(CAT["live_streams"], ("epg",))
    if action == "get_vod_streams":
        return [dict(v, trailer=f"http://{host}/{v['trailer']}") if "trailer" in v else v for v in vod_streams()]
    if action == "get_series": return strip(CAT["series"], ("seasons",))
    if action == "get_series_info":
        return {"info": {}, "episodes": episodes(q.get("series_id", "")) or {}}
    if action == "get_short_epg":
        ch = next((c for c in CAT["live_streams"] if str(c["stream_id"]) == q.get("stream_id")), {})
        return {"epg_listings": ch.get("epg", [])[: int(q.get("limit", "4"))]}
    return []


def wav(seconds, rate=8000):
    """Silent 8-bit mono PCM: a stream the player can really play to its end."""
    data = bytes([128]) * (seconds * rate)
    return (b"RIFF" + struct.pack("<I", 36 + len(data)) + b"WAVEfmt " + struct.pack("<IHHIIHH", 16, 1, 1, rate, rate, 1, 8)
            + b"data" + struct.pack("<I", len(data)) + data)


def stream_ids(kind):
    if kind == "live": return {str(c["stream_id"]) for c in CAT["live_streams"]}
    if kind == "movie": return {str(v["stream_id"]) for v in vod_streams()}
    return {str(e["id"]) for s in CAT["series"] for eps in s["seasons"].values() for e in eps}


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body, kind="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        parts = [p for p in url.path.split("/") if p]
        if url.path == "/player_api.php":
            return self.send(200, player_api(q, account(q.get("username"), q.get("password")), self.headers["Host"]))
        if len(parts) == 4 and parts[0] in ("live", "movie", "series"):
            ok = account(parts[1], parts[2]) and parts[3].rsplit(".", 1)[0] in stream_ids(parts[0])
            if not ok:
                return self.send(404, {"error": "not found"})
            if parts[3].endswith(".wav"):
                return self.send(200, wav(CAT["wav_seconds"]), "audio/wav")
            return self.send(200, bytes(188) * 8, "video/mp2t")
        if len(parts) == 2 and parts[0] == "trailer":
            return self.send(200, bytes(188) * 8, "video/mp4")
        if len(parts) == 2 and parts[0] == "update" and parts[1].endswith(".json"):
            ch = CAT["update_channels"].get(parts[1][:-5])
            if ch is None:
                return self.send(404, {"error": "no channel"})
            doc = {k: v for k, v in ch.items() if k != "apk"}
            doc["apkUrl"] = f"http://{self.headers['Host']}/update/{ch['apk']}"
            return self.send(200, doc)
        if len(parts) == 2 and parts[0] == "update" and parts[1] in CAT["apks"]:
            return self.send(200, (parts[1] * 4096).encode(), "application/vnd.android.package-archive")
        self.send(404, {"error": "not found"})

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 0), Handler)
    print(server.server_address[1], flush=True)
    server.serve_forever()
