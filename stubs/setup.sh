#!/usr/bin/env bash
# Installs what the project needs on a Debian machine (run as root): the real
# Tesseract, pdftoppm, ImageMagick, img2pdf and Xvfb, then puts the stand-ins
# ScoobyView and sips where config.properties and ScoobyView.exportPageToPNG
# look for them.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
packages="tesseract-ocr tesseract-ocr-eng poppler-utils imagemagick img2pdf xvfb xauth xdg-utils"
if ! dpkg -s $packages >/dev/null 2>&1; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $packages >/dev/null
fi
install -m 755 "$here/ScoobyView" /usr/local/bin/ScoobyView
install -m 755 "$here/sips" /usr/bin/sips
