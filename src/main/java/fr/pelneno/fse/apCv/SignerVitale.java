/*
 * Typed response for the ApCV Vitale signing teleservice, adding nothing to ReponseTeleservice.
 */
package fr.pelneno.fse.apCv;

import fr.pelneno.teleservices.ReponseTeleservice;

/**
 * Réponse du téléservice ApCV signer Vitale.
 */
public class SignerVitale extends ReponseTeleservice {

	private static final long serialVersionUID = 1L;
}
