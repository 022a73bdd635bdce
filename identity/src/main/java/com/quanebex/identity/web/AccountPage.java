/*
 * Builds the account page's HTML as one string. The page has a header card with the user's name
 * and e-mail, an optional error notice, an optional one-time card for a just-created key, a table
 * of API keys, a table of OAuth-connected clients, and the server addresses. render fills a text
 * block with format placeholders and delegates the fresh-key card and both tables to the private
 * helpers. AccountController.account passes settings.issuer() as studioUrl and the session-held
 * raw key as freshSecret, and it removes that key from the session first, so a reload no longer
 * shows it.
 */
package com.quanebex.identity.web;

import com.quanebex.identity.model.ApiKey;
import com.quanebex.identity.model.IssuedToken;
import com.quanebex.identity.model.User;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

/**
 * The account page, server-rendered with {@link Pages} helpers.
 */
public final class AccountPage {

    /**
     * Times in both tables are printed in the server's default zone, day first, with a 24-hour
     * clock and no seconds, whatever zone the viewer is in.
     */
    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm").withZone(ZoneId.systemDefault());

    private AccountPage() {}

    /**
     * @param freshSecret the newly created raw key to show, or {@code null}.
     */
    public static String render(
            User user,
            List<ApiKey> keys,
            List<IssuedToken> sessions,
            String studioUrl,
            String runUrl,
            String freshSecret,
            String error) {
        // The eight %s slots are filled in argument order, so adding or moving a slot means moving
        // its argument too. The literal {applicationId} is not a format specifier and prints as
        // is. A literal percent sign in this template would need %%.
        String body = """
                <section class="card">
                  <div class="head">
                    <div>
                      <h1>%s</h1>
                      <p class="muted">%s</p>
                    </div>
                    <form method="post" action="/logout"><button class="secondary">Sair</button></form>
                  </div>
                </section>

                %s
                %s

                <section class="card">
                  <h2>Chaves de API</h2>
                  <p class="muted">Uma chave identifica você em qualquer cliente MCP. Cole no campo
                     de cabeçalho, no token do portador, ou use a URL com a chave embutida.</p>
                  %s
                  <form method="post" action="/account/keys" class="row">
                    <input type="text" name="name" placeholder="Para que é essa chave? ex.: Claude Desktop" required>
                    <button type="submit">Gerar chave</button>
                  </form>
                </section>

                <section class="card">
                  <h2>Aplicativos conectados</h2>
                  <p class="muted">Clientes que entraram pela sua conta usando OAuth.</p>
                  %s
                </section>

                <section class="card">
                  <h2>Endereços dos servidores</h2>
                  <table class="urls">
                    <tr><th>Studio</th><td><code>%s/mcp</code></td></tr>
                    <tr><th>Run</th><td><code>%s/run/{applicationId}/mcp</code></td></tr>
                  </table>
                  <p class="muted">Precisa dos passos por cliente?
                     <a href="/docs/">Veja o guia de configuração</a>.</p>
                </section>
                """.formatted(
                Pages.escape(user.displayName()),
                Pages.escape(user.email()),
                Pages.notice("error", error),
                freshSecret(freshSecret, studioUrl),
                keyTable(keys, studioUrl),
                sessionTable(sessions),
                Pages.escape(studioUrl),
                Pages.escape(runUrl));
        return Pages.layout("Minha conta", body);
    }

    /**
     * Returns an empty string when there is no fresh key, so its slot in render simply disappears.
     */
    private static String freshSecret(String secret, String studioUrl) {
        if (secret == null) {
            return "";
        }
        // The secret is shown three ways: as copyable text, with the button's data-copy naming the
        // code element's id; as an Authorization Bearer header sample; and inside a
        // studioUrl/k/{secret}/mcp address, which IdentityFilter splits so the key becomes the
        // credential and the request routes as /mcp.
        return """
                <section class="card fresh">
                  <h2>Sua chave nova</h2>
                  <p class="lead">Copie agora: ela não será mostrada de novo.</p>
                  <div class="copyable"><code id="fresh-key">%s</code>
                    <button type="button" class="copy" data-copy="fresh-key">Copiar</button></div>
                  <p class="muted">Cabeçalho: <code>Authorization: Bearer %s</code></p>
                  <p class="muted">Ou URL com a chave embutida:
                    <code>%s/k/%s/mcp</code></p>
                </section>
                """.formatted(
                Pages.escape(secret),
                Pages.escape(secret),
                Pages.escape(studioUrl),
                Pages.escape(secret));
    }

    private static String keyTable(List<ApiKey> keys, String studioUrl) {
        // With no keys, a short message replaces the table, so no empty headed table is rendered.
        if (keys.isEmpty()) {
            return "<p class=\"empty\">Nenhuma chave ainda.</p>";
        }
        StringBuilder rows = new StringBuilder();
        for (ApiKey key : keys) {
            // Each row shows the name, the stored prefix with an ellipsis instead of the whole
            // key, the creation time, the last use or 'nunca usada' when lastUsedAt is null, and
            // an action cell. Inactive keys get the revoked class and a plain label. Active ones
            // get a form posting to /account/keys/{id}/revoke, which AccountController.revokeKey
            // handles for the signed-in user.
            rows.append("""
                    <tr class="%s">
                      <td>%s</td>
                      <td><code>%s…</code></td>
                      <td>%s</td>
                      <td>%s</td>
                      <td>%s</td>
                    </tr>
                    """.formatted(
                    key.isActive() ? "" : "revoked",
                    Pages.escape(key.name()),
                    Pages.escape(key.prefix()),
                    DATE.format(key.createdAt()),
                    key.lastUsedAt() == null ? "nunca usada" : DATE.format(key.lastUsedAt()),
                    key.isActive()
                            ? """
                            <form method="post" action="/account/keys/%s/revoke">
                              <button class="danger">Revogar</button></form>
                            """.formatted(Pages.escape(key.id()))
                            : "<span class=\"muted\">revogada</span>"));
        }
        return """
                <table class="keys">
                  <thead><tr><th>Nome</th><th>Início</th><th>Criada</th><th>Último uso</th><th></th></tr></thead>
                  <tbody>%s</tbody>
                </table>
                """.formatted(rows);
    }

    private static String sessionTable(List<IssuedToken> sessions) {
        // An empty list yields a message instead of a table; otherwise there is one row per
        // IssuedToken.
        if (sessions.isEmpty()) {
            return "<p class=\"empty\">Nenhum aplicativo conectado por OAuth.</p>";
        }
        StringBuilder rows = new StringBuilder();
        for (IssuedToken session : sessions) {
            // The client id fills both the first cell and the revoke action URL.
            // AccountController.revokeSession passes it with the user id to
            // OAuthService.revokeAllOf, so each button targets the client rather than only its own
            // row. A null expiresAt prints 'sem expiração'.
            rows.append("""
                    <tr>
                      <td><code>%s</code></td>
                      <td>%s</td>
                      <td>%s</td>
                      <td><form method="post" action="/account/sessions/%s/revoke">
                            <button class="danger">Desconectar</button></form></td>
                    </tr>
                    """.formatted(
                    Pages.escape(session.clientId()),
                    DATE.format(session.createdAt()),
                    session.expiresAt() == null
                            ? "sem expiração"
                            : DATE.format(session.expiresAt()),
                    Pages.escape(session.clientId())));
        }
        return """
                <table class="keys">
                  <thead><tr><th>Cliente</th><th>Conectado em</th><th>Expira</th><th></th></tr></thead>
                  <tbody>%s</tbody>
                </table>
                """.formatted(rows);
    }
}
