/*
 * Builds every HTML page of the site as a string, filling text-block templates with
 * String.formatted. Each page ends in shell, which wraps a header and a body in the common
 * document; authShell puts a single centered panel under the header, and login, signup, consent
 * and message use it. escape is the one guard against markup in values. It is applied to titles,
 * headings, notice messages, names and e-mails, but shell, layout, authShell and consent insert
 * some arguments unchanged, so whatever is passed to those must already be valid HTML. Since
 * templates go through formatted, a literal percent sign added to any formatted template must be
 * written as "%%".
 */
package com.quanebex.identity.web;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * As telas do site, em HTML simples.
 */
public final class Pages {

    /**
     * Only static members, so the class is never instantiated.
     */
    private Pages() {
    }

    /**
     * '&' must be replaced first; otherwise the '&' of every entity added by the later
     * replacements would be escaped again. Example: "a<b" becomes "a&lt;b", not "a&amp;lt;b". Null
     * yields an empty string.
     */
    public static String escape(String raw) {
        // Both quote characters are replaced, so the result can sit inside either a double-quoted
        // or a single-quoted attribute.
        if (raw == null) {
            return "";
        }
        return raw.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Inserted unchanged into a double-quoted href in shell, so it must hold no raw double quote.
     * That is why the SVG's own attribute quotes are written as %22 in this data URI.
     */
    private static final String FAVICON =
            "data:image/svg+xml,<svg xmlns=%22http://www.w3.org/2000/svg%22 viewBox=%220 0 32 32%22>"
                    + "<rect width=%2232%22 height=%2232%22 rx=%228%22 fill=%22%233d5afe%22/>"
                    + "<text x=%2216%22 y=%2222%22 font-size=%2216%22 font-family=%22sans-serif%22 "
                    + "font-weight=%22bold%22 fill=%22white%22 text-anchor=%22middle%22>M</text></svg>";

    /**
     * Only the title is escaped here; header and body go in as they are. The placeholders are
     * filled in order: title, icon, header, body.
     */
    private static String shell(String title, String header, String body) {
        return """
                <!doctype html>
                <html lang="pt-BR">
                <head>
                  <meta charset="utf-8">
                  <meta name="viewport" content="width=device-width, initial-scale=1">
                  <title>%s · MCP Studio Run</title>
                  <meta name="description" content="Crie e opere aplicações de dados conversando com uma IA.">
                  <link rel="stylesheet" href="/mcpsr/app.css">
                  <link rel="icon" href="%s">
                </head>
                <body>
                %s
                %s
                  <script src="/mcpsr/app.js"></script>
                </body>
                </html>
                """.formatted(escape(title), FAVICON, header, body);
    }

    /**
     * Constant markup, shared by every header.
     */
    private static String brand() {
        return "<a class=\"brand\" href=\"/\"><span class=\"mark\">M</span>MCP <b>Studio Run</b></a>";
    }

    /** Página interna simples, com cabeçalho e um conteúdo único. */
    public static String layout(String title, String body) {
        String header = """
                 <header class="top">
                   %s
                   <nav>
                     <a href="/docs/">Como configurar</a>
                     <a href="/account">Minha conta</a>
                   </nav>
                 </header>
                 <main>%s</main>
                 <footer>MCP Studio Run · crie e opere aplicações de dados conversando com uma IA</footer>
                """.formatted(brand(), body);
        return shell(title, header, "");
    }

    /**
     * A null or blank message returns "", so the placeholder it fills simply disappears from the
     * page. kind is not escaped and becomes a CSS class; callers in this class pass only constants
     * such as "error" and "info".
     */
    public static String notice(String kind, String message) {
        if (message == null || message.isBlank()) {
            return "";
        }
        return "<p class=\"notice %s\">%s</p>".formatted(kind, escape(message));
    }

    // ---------------------------------------------------------------------- home

    /** A vitrine pública. */
    public static String landing() {
        // The landing page takes no input. Only the header template is formatted; the long body
        // text block is passed as it is, so it has no placeholders to fill.
        String header = """
                 <header class="top">
                   %s
                   <nav>
                     <a href="/docs/">Como configurar</a>
                     <a href="/login">Entrar</a>
                     <a class="cta" href="/signup">Criar conta</a>
                   </nav>
                 </header>
                """.formatted(brand());
        String body = """
                <section class="hero">
                  <div class="inner">
                    <span class="eyebrow">Conecte ao seu assistente de IA</span>
                    <h1>Crie o sistema que falta na sua operação — conversando.</h1>
                    <p>Descreva o que você precisa controlar e sua IA monta a estrutura, valida e
                       coloca no ar. Depois é ela mesma quem cadastra, consulta e atualiza os dados
                       para você.</p>
                    <div class="actions">
                      <a class="btn primary" href="/signup">Começar agora</a>
                      <a class="btn ghost" href="/docs/">Ver como conectar</a>
                    </div>
                  </div>
                </section>

                <section class="band">
                  <div class="inner">
                    <h2>Do “preciso controlar isso” ao sistema no ar</h2>
                    <p class="band-lead">Sem planilha que vira bagunça, sem esperar orçamento de
                       desenvolvimento, sem instalar nada.</p>
                    <div class="steps-flow">
                      <div class="step">
                        <h3>Você explica</h3>
                        <p>“Quero controlar as vendas de carros que faço: cliente, carro, valor,
                           status.”</p>
                      </div>
                      <div class="step">
                        <h3>A IA modela</h3>
                        <p>Ela cria as estruturas, os campos, as listas de opções e as ligações
                           entre elas.</p>
                      </div>
                      <div class="step">
                        <h3>Você publica</h3>
                        <p>Antes de valer, tudo passa por uma checagem que aponta o que está
                           inconsistente.</p>
                      </div>
                      <div class="step">
                        <h3>E começa a usar</h3>
                        <p>“Registra a venda do Civic para a Ana por 175 mil, concluída.” Pronto,
                           está lá.</p>
                      </div>
                    </div>
                  </div>
                </section>

                <section class="band alt">
                  <div class="inner">
                    <h2>Por que dá para confiar nos seus dados aqui</h2>
                    <p class="band-lead">Mudar de ideia é normal. O que não pode é mudar de ideia e
                       perder o que já estava registrado.</p>
                    <div class="grid">
                      <div class="tile">
                        <div class="icon">✎</div>
                        <h3>Renomear nunca perde nada</h3>
                        <p>Trocar o nome de um campo, de uma estrutura ou de uma opção não mexe em
                           um registro sequer. O que já estava lá continua lá.</p>
                      </div>
                      <div class="tile">
                        <div class="icon">⚠</div>
                        <h3>Avisa antes de doer</h3>
                        <p>Toda alteração é comparada com os dados que você já tem. Se algo não
                           encaixa, você vê quantos registros são afetados — antes de publicar.</p>
                      </div>
                      <div class="tile">
                        <div class="icon">🛡</div>
                        <h3>Nada some sem você mandar</h3>
                        <p>Remover um campo apenas para de mostrá-lo; o histórico fica. Uma opção
                           em uso não pode ser apagada. Exclusão é reversível.</p>
                      </div>
                      <div class="tile">
                        <div class="icon">⚡</div>
                        <h3>Mudou, valeu na hora</h3>
                        <p>Publicou uma alteração e ela já está valendo na próxima conversa. Sem
                           espera, sem reinstalar, sem atualizar nada.</p>
                      </div>
                      <div class="tile">
                        <div class="icon">✓</div>
                        <h3>Regras que se aplicam sozinhas</h3>
                        <p>Campo obrigatório, valor mínimo, e-mail que não pode repetir, data no
                           formato certo. Definiu uma vez, vale sempre.</p>
                      </div>
                      <div class="tile">
                        <div class="icon">🔒</div>
                        <h3>Só seu</h3>
                        <p>Cada conta enxerga apenas as próprias aplicações. Você autoriza cada
                           assistente que conecta e desconecta quando quiser.</p>
                      </div>
                    </div>
                  </div>
                </section>

                <section class="band">
                  <div class="inner">
                    <h2>Serve para o que você precisar controlar</h2>
                    <p class="band-lead">Se hoje é uma planilha, um caderno ou a sua memória, cabe
                       aqui.</p>
                    <div class="grid">
                      <div class="tile">
                        <h3>Vendas e clientes</h3>
                        <p>Quem comprou o quê, por quanto, em que situação está cada negociação.</p>
                      </div>
                      <div class="tile">
                        <h3>Agenda e serviços</h3>
                        <p>Horários, profissionais, serviços e o que cada cliente já fez.</p>
                      </div>
                      <div class="tile">
                        <h3>Estoque e patrimônio</h3>
                        <p>O que existe, onde está, quanto custou, quando entrou e quando saiu.</p>
                      </div>
                      <div class="tile">
                        <h3>Projetos e tarefas</h3>
                        <p>O que precisa ser feito, por quem, até quando, e como está andando.</p>
                      </div>
                    </div>
                  </div>
                </section>

                <section class="closing">
                  <h2>Comece pela primeira conversa</h2>
                  <p>Crie a conta, conecte seu assistente e descreva o que você quer controlar.</p>
                  <div class="actions" style="display:flex;gap:12px;justify-content:center;flex-wrap:wrap">
                    <a class="btn primary" href="/signup">Criar conta</a>
                    <a class="btn ghost" href="/login">Já tenho conta</a>
                  </div>
                </section>

                <footer style="text-align:center">MCP Studio Run · crie e opere aplicações de dados
                  conversando com uma IA</footer>
                """;
        // The fixed title still goes through escape in shell, like any other title.
        return shell("Crie e opere aplicações conversando", header, body);
    }

    // ---------------------------------------------------------------------- auth

    private static String authShell(String title, String panel) {
        // panel is inserted unescaped; the public page builders that call this escape their own
        // values first.
        String header = """
                 <header class="top">
                   %s
                   <nav><a href="/docs/">Como configurar</a></nav>
                 </header>
                 <div class="auth"><div class="panel">%s</div></div>
                """.formatted(brand(), panel);
        return shell(title, header, "");
    }

    /**
     * Argument order follows the template: error notice, info notice, then "next" twice. "next"
     * goes both into the hidden field and, URL-encoded, into the signup link, so the return target
     * survives a switch to signup whole.
     */
    public static String login(String next, String error, String info) {
        // next must not be null, since it is passed straight to URLEncoder.encode. Escaping after
        // encoding changes nothing in practice, because the encoded form holds only letters,
        // digits, '%', '+' and a few safe marks. Example: "/a?b=1" becomes "%2Fa%3Fb%3D1" in the
        // link and "/a?b=1" in the hidden field.
        return authShell("Entrar", """
                <div class="mark-lg">M</div>
                <h1>Entrar</h1>
                <p class="sub">Acesse sua conta do MCP Studio Run</p>
                %s%s
                <form method="post" action="/login">
                  <input type="hidden" name="next" value="%s">
                  <label>E-mail
                    <input type="email" name="email" autocomplete="username"
                           placeholder="voce@empresa.com" required autofocus>
                  </label>
                  <label>Senha
                    <input type="password" name="password" autocomplete="current-password"
                           placeholder="••••••••" required>
                  </label>
                  <button type="submit">Entrar</button>
                </form>
                <p class="alt">Não tem conta? <a href="/signup?next=%s">Criar uma</a></p>
                """.formatted(notice("error", error), notice("info", info),
                escape(next), escape(URLEncoder.encode(next, StandardCharsets.UTF_8))));
    }

    /**
     * As in login, "next" is repeated in the hidden field and, URL-encoded, in the link back to login
     * so the return target is not lost.
     */
    public static String signup(String next, String error) {
        // Same precondition as login: next is URL-encoded directly, so it must not be null. The
        // minlength of 8 is checked only by the browser; this page does not enforce it.
        return authShell("Criar conta", """
                <div class="mark-lg">M</div>
                <h1>Criar conta</h1>
                <p class="sub">Leva menos de um minuto</p>
                %s
                <form method="post" action="/signup">
                  <input type="hidden" name="next" value="%s">
                  <label>Nome
                    <input type="text" name="name" autocomplete="name" placeholder="Como te chamamos?">
                  </label>
                  <label>E-mail
                    <input type="email" name="email" autocomplete="username"
                           placeholder="voce@empresa.com" required>
                  </label>
                  <label>Senha <span class="hint">mínimo 8 caracteres</span>
                    <input type="password" name="password" autocomplete="new-password"
                           placeholder="••••••••" minlength="8" required>
                  </label>
                  <button type="submit">Criar conta</button>
                </form>
                <p class="alt">Já tem conta? <a href="/login?next=%s">Entrar</a></p>
                """.formatted(notice("error", error), escape(next),
                escape(URLEncoder.encode(next, StandardCharsets.UTF_8))));
    }

    // ---------------------------------------------------------------------- oauth

    public static String consent(String clientName, String userEmail, String hiddenFields) {
        // hiddenFields is inserted raw as markup, so the caller must build it with escaped values,
        // as OAuthController.hidden does. The listed permissions are fixed text and do not reflect
        // the requested scope.
        return authShell("Autorizar acesso", """
                <div class="mark-lg">M</div>
                <h1>Autorizar acesso</h1>
                <p class="sub"><b>%s</b> quer se conectar à sua conta</p>
                <ul class="scopes">
                  <li>Criar e alterar a estrutura das suas aplicações</li>
                  <li>Ler e escrever os dados dessas aplicações</li>
                </ul>
                <p class="muted">Conectando como %s. Você pode desconectar este aplicativo quando
                   quiser, na sua conta.</p>
                <form method="post" action="/oauth/authorize" class="row">
                  %s
                  <button type="submit" name="decision" value="allow">Autorizar</button>
                  <button type="submit" name="decision" value="deny" class="secondary">Recusar</button>
                </form>
                """.formatted(escape(clientName), escape(userEmail), hiddenFields));
    }

    /**
     * heading and body are escaped here and title in shell, so exception messages passed in render
     * as plain text, never as markup.
     */
    public static String message(String title, String heading, String body) {
        return authShell(title, """
                <div class="mark-lg">M</div>
                <h1>%s</h1>
                <p class="sub">%s</p>
                <p class="alt"><a href="/account">Ir para minha conta</a></p>
                """.formatted(escape(heading), escape(body)));
    }
}
