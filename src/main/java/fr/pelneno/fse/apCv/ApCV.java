/*
 * Typed ApCV teleservice response, adding nothing to ReponseTeleservice.
 */
package fr.pelneno.fse.apCv;

import fr.pelneno.teleservices.ReponseTeleservice;

/**
 * Réponse du téléservice ApCV.
 */
public class ApCV extends ReponseTeleservice {

	private static final long serialVersionUID = 1L;
}
