#!/usr/bin/env python3
"""Stand-in track server for the pages' http tracks (the real ones can't be had here).

Serves on 127.0.0.1:8765:
  /tracks/<name>.wav   a short generated tone (the name picks its pitch)
  /live                a live stream: a WAV tone that goes on for an hour
  /7.html              the live stream's SHOUTcast v1 status: 7 comma-separated values
                       (current listeners, status, peak, max, unique, bitrate, song title)
  /lists/<name>.m3u    an M3U list of three /tracks/ URLs
Start it with: python3 stubs/track_server.py
"""
import http.server, math, struct, threading, zlib

HOST, PORT, RATE, MAX_LISTENERS, LIVE_FREQ = '127.0.0.1', 8765, 8000, 100, 440
# The live stream's listeners: open now, the most at once so far, and the addresses seen.
live = {'now': 0, 'peak': 0, 'clients': set()}
live_lock = threading.Lock()


def wav_header(frames):
    size = frames
    return (b'RIFF' + struct.pack('<I', 36 + size) + b'WAVEfmt ' +
            struct.pack('<IHHIIHH', 16, 1, 1, RATE, RATE, 1, 8) + b'data' + struct.pack('<I', size))


def samples(freq, frames):
    return bytes(int(128 + 60 * math.sin(2 * math.pi * freq * i / RATE)) for i in range(frames))


class Handler(http.server.BaseHTTPRequestHandler):
    def send(self, body, mime):
        self.send_response(200)
        self.send_header('Content-Type', mime)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        path = self.path.split('?')[0]
        if path.startswith('/tracks/') and path.endswith('.wav'):
            freq = 300 + zlib.crc32(path.encode()) % 600
            self.send(wav_header(RATE * 2) + samples(freq, RATE * 2), 'audio/wav')
        elif path.startswith('/lists/') and path.endswith('.m3u'):
            name = path[len('/lists/'):-len('.m3u')]
            lines = ['#EXTM3U']
            for i in range(1, 4):
                lines += ['#EXTINF:2,%s %d' % (name.capitalize(), i), 'http://%s:%d/tracks/%s_%d.wav' % (HOST, PORT, name, i)]
            self.send(('\n'.join(lines) + '\n').encode(), 'audio/x-mpegurl')
        elif path == '/7.html':
            with live_lock:
                values = (live['now'], 1, live['peak'], MAX_LISTENERS, len(live['clients']), RATE * 8 // 1000, LIVE_FREQ)
            self.send(('<html><body>%d,%d,%d,%d,%d,%d,Tone Radio - %d Hz</body></html>' % values).encode(), 'text/html')
        elif path == '/live':
            self.send_response(200)
            self.send_header('Content-Type', 'audio/wav')
            self.end_headers()
            second = samples(LIVE_FREQ, RATE)
            with live_lock:
                live['now'] += 1
                live['peak'] = max(live['peak'], live['now'])
                live['clients'].add(self.client_address[0])
            try:
                self.wfile.write(wav_header(RATE * 3600))
                for _ in range(3600):
                    self.wfile.write(second)
            except (BrokenPipeError, ConnectionResetError):
                pass
            finally:
                with live_lock:
                    live['now'] -= 1
        else:
            self.send_error(404)


if __name__ == '__main__':
    print('stand-in track server on http://%s:%d/' % (HOST, PORT))
    http.server.ThreadingHTTPServer((HOST, PORT), Handler).serve_forever()
