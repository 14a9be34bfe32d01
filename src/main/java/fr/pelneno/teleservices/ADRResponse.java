/*
 * ADRi result type serialised by TeleservicesSV; it adds nothing to ReponseTeleservice.
 */
package fr.pelneno.teleservices;

/**
 * Réponse du téléservice ADRi.
 */
public class ADRResponse extends ReponseTeleservice {

	private static final long serialVersionUID = 1L;
}
