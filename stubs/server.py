#!/usr/bin/env python3
"""Stand-in for the outside servers that the app's track arrays name (http://localhost:8765/).

Serves, on localhost only:
  /feed.xml        a podcast RSS feed with two episodes
  /audio/<n>.mp3   a short silent MP3 (audio/mpeg) for any name
  /live            a live stream: the same silent frames
  /7.html          the live stream server's statistics line
Start: python3 stubs/server.py [port]   (default 8765)
"""
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
BASE = "http://localhost:%d" % PORT
# One second of silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz): header + zero payload.
SILENCE = (bytes([0xFF, 0xFB, 0x90, 0xC4]) + bytes(413)) * 38
FEED = """<?xml version="1.0" encoding="UTF-8"?>
<rss version="2.0" xmlns:itunes="http://www.itunes.com/dtds/podcast-1.0.dtd">
<channel>
<title>Local podcast</title>
<itunes:author>Local host</itunes:author>
<item>
<title>Episode 2</title>
<description>The second episode.</description>
<pubDate>Tue, 15 Dec 2026 08:00:00 +0000</pubDate>
<itunes:duration>0:01</itunes:duration>
<enclosure url="{base}/audio/episode2.mp3" length="{size}" type="audio/mpeg"/>
</item>
<item>
<title>Episode 1</title>
<description>The first episode.</description>
<pubDate>Mon, 14 Dec 2026 08:00:00 +0000</pubDate>
<itunes:duration>1</itunes:duration>
<enclosure url="{base}/audio/episode1.mp3" length="{size}" type="audio/mpeg"/>
</item>
</channel>
</rss>
""".format(base=BASE, size=len(SILENCE)).encode("utf-8")
STATS = b"<html><body>3,1,7,100,5,128,Local host - Live show</body></html>"


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        path = self.path.split("?")[0]
        if path == "/feed.xml":
            self.answer(200, "application/rss+xml", FEED)
        elif path.startswith("/audio/") and path.endswith(".mp3") or path == "/live":
            self.answer(200, "audio/mpeg", SILENCE)
        elif path == "/7.html":
            self.answer(200, "text/html", STATS)
        else:
            self.answer(404, "text/plain", b"not found")

    def answer(self, code, content_type, body):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
