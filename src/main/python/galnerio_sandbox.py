"""The sandbox's Python runner: runs one page script against the run's Bridge.

GalnerioSandboxRunner's run body (scheduling.TaskRunner, kind 5) calls create_runner(bridge,
script, payload_text) and then run() on the runner; the page's run:sandbox/event and
run:sandbox/cancel reach it through _deliver(channel, payload_json). The script sees the run's
payload as `payload` and the runner as `sandbox`. Runs on CPython 3 and on Python 2.7.
"""
import __future__
import json
import sys
import threading
import traceback


class Cancelled(Exception):
    """Raised at the script's next call into the runner once the page cancelled the run."""


class _Lines(object):
    """A stream whose complete lines go to the bridge's log under one stream name."""

    def __init__(self, bridge, stream):
        self._bridge = bridge
        self._stream = stream
        self._partial = ""

    def write(self, text):
        lines = (self._partial + text).split("\n")
        self._partial = lines.pop()
        for line in lines:
            self._bridge.log(self._stream, line)

    def flush(self):
        if self._partial:
            self._bridge.log(self._stream, self._partial)
            self._partial = ""


class Runner(object):
    def __init__(self, bridge, script, payload_text):
        self._bridge = bridge
        self._script = script
        self.payload = json.loads(payload_text) if payload_text else {}
        self._events = []
        self._cancelled = False
        self._condition = threading.Condition()

    def run(self):
        out = _Lines(self._bridge, "stdout")
        err = _Lines(self._bridge, "stderr")
        saved = sys.stdout, sys.stderr
        sys.stdout, sys.stderr = out, err
        try:
            code = compile(self._script, "<sandbox>", "exec", __future__.print_function.compiler_flag, True)
            exec(code, {"__name__": "__sandbox__", "payload": self.payload, "sandbox": self})
        except Cancelled:
            pass
        except BaseException:
            err.write(traceback.format_exc())
            raise
        finally:
            sys.stdout, sys.stderr = saved
            out.flush()
            err.flush()

    def _deliver(self, channel, payload_json):
        with self._condition:
            if channel == "cancel":
                self._cancelled = True
            else:
                self._events.append((channel, json.loads(payload_json) if payload_json else None))
            self._condition.notify_all()

    def _check(self):
        with self._condition:
            if self._cancelled:
                raise Cancelled()

    # What the script calls.

    def next_event(self, timeout=None):
        """The page's next (channel, payload), waiting for it; None when timeout seconds pass first."""
        with self._condition:
            if not self._events and not self._cancelled:
                self._condition.wait(timeout)
            if self._cancelled:
                raise Cancelled()
            return self._events.pop(0) if self._events else None

    def emit(self, channel, payload=None):
        """Sends payload to the page: channel "progress" takes value, total and label."""
        self._check()
        self._bridge.emit(channel, json.dumps(payload))

    def storage(self):
        self._check()
        return json.loads(self._bridge.storage())

    def stage_input(self, handle):
        self._check()
        return json.loads(self._bridge.stage_input(handle))

    def staging_output(self, name):
        self._check()
        return json.loads(self._bridge.staging_output(name))

    def publish_output(self, path, destination, display_name=None, mime_type=None):
        self._check()
        return json.loads(self._bridge.publish_output(path, destination, display_name, mime_type))

    def cleanup_staging(self, path=None):
        self._check()
        return json.loads(self._bridge.cleanup_staging(path))


def create_runner(bridge, script, payload_text):
    return Runner(bridge, script, payload_text)
