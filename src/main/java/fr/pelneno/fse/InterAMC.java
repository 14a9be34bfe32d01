/*
 * Typed inter-AMC teleservice response, adding nothing to ReponseTeleservice.
 */
package fr.pelneno.fse;

import fr.pelneno.teleservices.ReponseTeleservice;

/**
 * Réponse du téléservice inter-AMC.
 */
public class InterAMC extends ReponseTeleservice {

	private static final long serialVersionUID = 1L;
}
