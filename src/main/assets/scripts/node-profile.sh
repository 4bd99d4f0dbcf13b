# Puts the assistant's Node.js on PATH for login shells.
export PATH="/opt/telvidex/node/bin:$HOME/.local/bin:$PATH"
