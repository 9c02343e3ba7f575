-- Stand-in XMPP server config for the app's chat (Debian prosody 0.12). Paths are relative to this file's folder.
local run = CFG_CONFIGDIR .. "/run"
run_as_root = true
data_path = run .. "/prosody-data"
pidfile = run .. "/prosody.pid"
admin_socket = run .. "/prosody.sock"
log = { info = run .. "/prosody.log" }
plugin_paths = {}
modules_enabled = { "roster", "saslauth", "tls", "disco", "ping", "smacks", "offline", "admin_shell", "posix" }
modules_disabled = { "s2s" }
interfaces = { "127.0.0.1", "::1" }
certificates = run
c2s_ports = { 5222 }
c2s_require_encryption = true
allow_registration = false
authentication = "internal_hashed"
storage = "internal"
smacks_hibernation_time = 7200
smacks_max_hibernation_time = 7200
ssl = { key = run .. "/localhost.key", certificate = run .. "/localhost.crt" }

VirtualHost "localhost"

Component "pubsub.localhost" "pubsub"
    pubsub_max_items = 10000
