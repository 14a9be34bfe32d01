/*
 * Typed response for the AMC status teleservice, adding nothing to ReponseTeleservice.
 */
package fr.pelneno.fse.tpi.etatAmc;

import fr.pelneno.teleservices.ReponseTeleservice;

/**
 * Réponse du téléservice état AMC.
 */
public class EtatAMC extends ReponseTeleservice {

	private static final long serialVersionUID = 1L;
}
