package ag.infopointmobil.authentication;

/**
 * Beschreibt die verschiedenen Moeglichkeiten der Authentifizierung
 *
 */
public enum AuthMethod {
    // Loginmoeglichkeit ueber Nutzername und Passwort
    USERNAME_PASSWORD,
    // Loginmoeglichkeit über JSON-Schlüssel
    KEY,
    // Loginmoeglichkeit ueber keine der anderen Loginmoeglichkeiten (-> Nutzername/Passwort war nicht korrekt)
    NO_AUTH;
}
