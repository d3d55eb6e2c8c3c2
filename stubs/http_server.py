#!/usr/bin/env python3
"""Stand-in for the probe's outside HTTP servers: the telemetry server, Home Assistant's REST API
and the weather-forecast API. The forecast service and Home Assistant are not rebuilt here.

- POST /telemetry: records the telemetry JSON it is sent.
- POST /api/states/<sensor>: records a Home Assistant state.
- GET /v4/timelines?...&startTime=...&endTime=...&timesteps=1d: a forecast with one interval per
  whole timestep from startTime to endTime, each with a cloud cover computed from the interval's
  date.
- GET /records: everything recorded so far, as JSON.
Every request is logged.

usage: http_server.py PORT
"""
import datetime
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

RECORDS = {'telemetry': [], 'states': []}
STEPS = {'m': 'minutes', 'h': 'hours', 'd': 'days'}
TIME_FORMAT = '%Y-%m-%dT%H:%M:%SZ'


def forecast(query):
    start = datetime.datetime.strptime(query['startTime'][0], TIME_FORMAT)
    end = datetime.datetime.strptime(query['endTime'][0], TIME_FORMAT)
    timestep = query.get('timesteps', ['1d'])[0]
    step = datetime.timedelta(**{STEPS[timestep[-1]]: int(timestep[:-1])})
    intervals = []
    while start + step <= end:
        cloud_cover = (start.timetuple().tm_yday * 37 + start.hour * 11) % 101
        intervals.append({'startTime': start.strftime(TIME_FORMAT), 'values': {'cloudCover': cloud_cover}})
        start += step
    return {'data': {'timelines': [{'timestep': timestep, 'intervals': intervals}]}}


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body=None):
        data = json.dumps(body).encode() if body is not None else b''
        self.send_response(status)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))) or b'null')
        path = urlparse(self.path).path
        if path == '/telemetry':
            RECORDS['telemetry'].append(body)
        elif path.startswith('/api/states/'):
            RECORDS['states'].append({'entity_id': path[len('/api/states/'):], **body,
                                      'authorization': self.headers.get('Authorization')})
        else:
            return self.reply(404)
        print('POST %s %s' % (path, json.dumps(body)), flush=True)
        self.reply(201 if path != '/telemetry' else 200, body if path != '/telemetry' else None)

    def do_GET(self):
        url = urlparse(self.path)
        if url.path == '/records':
            return self.reply(200, RECORDS)
        if url.path == '/v4/timelines':
            body = forecast(parse_qs(url.query))
            print('GET %s -> %s' % (self.path, json.dumps(body)), flush=True)
            return self.reply(200, body)
        self.reply(404)

    def log_message(self, format, *args):
        pass


def main():
    port = int(sys.argv[1])
    print('http stand-in on 127.0.0.1:%d' % port, flush=True)
    ThreadingHTTPServer(('127.0.0.1', port), Handler).serve_forever()


if __name__ == '__main__':
    main()
