#!/usr/bin/python3
# Stand-in (stubs/) for the phone holding the Vitale card app (ApCV): a card for vsmartcard's vicc, put in
# the virtual reader vpcd of pcscd. It answers the selection of the app by its AID and reads the app's data
# (READ BINARY) from a data file. See README.
#   usage: carte_apcv.py FICHIER_DONNEES [--port 35963] [--aid F0415043560001]
import argparse
import logging
import sys

# Debian installs the library outside python3's path and names pycryptodome "Cryptodome"
sys.path.insert(0, "/usr/lib/python3/site-packages/virtualsmartcard")
import Cryptodome
sys.modules.setdefault("Crypto", Cryptodome)

from virtualsmartcard.VirtualSmartcard import SmartcardOS, VirtualICC
from virtualsmartcard.utils import C_APDU, R_APDU


class CarteApCV(SmartcardOS):

	def __init__(self, fichier, aid):
		self.fichier = fichier
		self.aid = bytes.fromhex(aid)
		self.selectionnee = False

	def getATR(self):
		# ATR PC/SC d'une carte sans contact ISO 14443-4 (3B 8n 80 01, octets historiques, TCK)
		atr = bytes.fromhex("3B88800141504356303031")
		tck = 0
		for b in atr[1:]:
			tck ^= b
		return atr + bytes([tck])

	def powerUp(self):
		self.selectionnee = False

	def reset(self):
		self.selectionnee = False

	def execute(self, msg):
		c = C_APDU(msg)
		if c.ins == 0xA4 and c.p1 == 0x04:
			self.selectionnee = bytes(c.data) == self.aid
			return R_APDU(0x90, 0x00).render() if self.selectionnee else R_APDU(0x6A, 0x82).render()
		if c.ins == 0xB0:
			if not self.selectionnee:
				return R_APDU(0x69, 0x86).render()
			with open(self.fichier, "rb") as f:
				donnees = f.read()
			debut = (c.p1 << 8) | c.p2
			le = c.effective_Le
			if debut >= len(donnees) and len(donnees) > 0:
				return R_APDU(0x6B, 0x00).render()
			bloc = donnees[debut:debut + le]
			return R_APDU(bloc + (b"\x90\x00" if len(bloc) == le else b"\x62\x82")).render()
		return R_APDU(0x6D, 0x00).render()


if __name__ == "__main__":
	p = argparse.ArgumentParser()
	p.add_argument("fichier")
	p.add_argument("--port", type=int, default=35963)
	p.add_argument("--aid", default="F0415043560001")
	a = p.parse_args()
	vicc = VirtualICC(None, "iso7816", "localhost", a.port, logginglevel=logging.WARNING)
	vicc.os = CarteApCV(a.fichier, a.aid)
	vicc.run()
