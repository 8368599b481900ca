package de.miririx.mysimplediscordwhitelist.util;

/** Ergebnis einer Whitelist-/Link-Aktion mit der Nachricht für den Nutzer. */
public record ActionResult(boolean success, String message) {

    public static ActionResult ok(String message) {
        return new ActionResult(true, message);
    }

    public static ActionResult fail(String message) {
        return new ActionResult(false, message);
    }
}
