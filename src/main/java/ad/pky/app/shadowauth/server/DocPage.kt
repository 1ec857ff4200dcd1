/*
 * Parses markdown with CommonMark plus the tables and autolink extensions, renders it to an HTML
 * fragment, and wraps that in a complete dark-themed page with inline CSS and a script. The parser
 * and renderer are built once when the object initializes and are reused by every render call. The
 * embedded script adds a Copy button to each pre block.
 */
package ad.pky.app.shadowauth.server

import org.commonmark.Extension
import org.commonmark.ext.autolink.AutolinkExtension
import org.commonmark.ext.gfm.tables.TablesExtension
import org.commonmark.parser.Parser
import org.commonmark.renderer.html.HtmlRenderer

/**
 * Renders the markdown API documentation to styled HTML using CommonMark-java (GFM tables +
 * autolinks).
 */
object DocPage {

    /**
     * The same extension list feeds both the parser and the renderer, because CommonMark needs an
     * extension on both sides for tables and autolinks to be parsed and then emitted as HTML.
     */
    private val extensions: List<Extension> = listOf(TablesExtension.create(), AutolinkExtension.create())
    private val parser = Parser.builder().extensions(extensions).build()
    private val renderer = HtmlRenderer.builder().extensions(extensions).build()

    /**
     * Always returns a whole HTML document, so empty markdown still yields the page shell with an
     * empty article.
     */
    fun render(markdown: String): String {
        val body = renderer.render(parser.parse(markdown))
        // CSS and JS are interpolated into this raw template, and the script sits at the end of
        // body so the pre elements already exist when it queries them.
        return """<!DOCTYPE html>
<html lang="en">
<head>
<meta charset="utf-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<title>shadowauth API</title>
<style>$CSS</style>
</head>
<body>
<article class="markdown-body">
$body
</article>
<script>$JS</script>
</body>
</html>"""
    }

    /**
     * Each pre is position relative so the absolutely placed copy button sits in its top right
     * corner, and the copied class is toggled by the script.
     */
    private const val CSS = """
* { box-sizing: border-box; transition: all .3s ease; }
body { margin:0; background:#0d1117; color:#c9d1d9; font-family:-apple-system,BlinkMacSystemFont,"Segoe UI",Helvetica,Arial,sans-serif; }
.markdown-body { max-width: 920px; margin: 0 auto; padding: 32px 20px 80px; line-height: 1.6; font-size: 16px; }
.markdown-body h1,.markdown-body h2,.markdown-body h3 { font-weight: 700; line-height: 1.25; margin-top: 28px; margin-bottom: 14px; padding-bottom: .3em; border-bottom: 1px solid #21262d; }
.markdown-body h1 { font-size: 2em; color:#cafc05; }
.markdown-body h2 { font-size: 1.45em; }
.markdown-body h3 { font-size: 1.15em; border-bottom: none; }
.markdown-body a { color:#58a6ff; text-decoration: none; }
.markdown-body a:hover { text-decoration: underline; }
.markdown-body p { margin: 0 0 14px; }
.markdown-body ul { padding-left: 1.4em; margin: 0 0 14px; }
.markdown-body blockquote { margin: 0 0 14px; padding: 0 1em; color:#8b949e; border-left: .25em solid #30363d; }
.markdown-body code { background:#161b22; padding:.2em .4em; border-radius:6px; font-family:ui-monospace,SFMono-Regular,Menlo,Consolas,monospace; font-size:85%; }
.markdown-body pre { position: relative; background:#161b22; border:1px solid #21262d; border-radius:10px; padding:14px 16px; overflow:auto; }
.markdown-body pre code { background:none; padding:0; font-size:90%; white-space:pre; user-select:text; }
.markdown-body table { border-collapse: collapse; margin: 0 0 14px; width:100%; display:block; overflow:auto; }
.markdown-body th,.markdown-body td { border:1px solid #30363d; padding:6px 13px; }
.markdown-body th { background:#161b22; }
.markdown-body hr { border:none; border-top:1px solid #21262d; margin:24px 0; }
.copy-btn { position:absolute; top:8px; right:8px; background:#21262d; color:#cafc05; border:1px solid #30363d; border-radius:6px; padding:4px 10px; font-size:12px; cursor:pointer; }
.copy-btn:hover { background:#30363d; }
.copy-btn.copied { color:#0d1117; background:#cafc05; }
"""

    /**
     * copyText returns a Promise on both paths so the click handler can chain then. Outside a
     * secure context it copies through a hidden fixed textarea and execCommand. After a successful
     * copy the label reads Copied! for 1500 ms, then reverts.
     */
    private const val JS = """
function copyText(text){
  if (navigator.clipboard && window.isSecureContext){
    return navigator.clipboard.writeText(text);
  }
  // Fallback for plain-HTTP LAN access (clipboard API needs a secure context).
  return new Promise(function(resolve, reject){
    var ta = document.createElement('textarea');
    ta.value = text; ta.style.position='fixed'; ta.style.opacity='0';
    document.body.appendChild(ta); ta.focus(); ta.select();
    try { document.execCommand('copy'); resolve(); } catch(e){ reject(e); }
    document.body.removeChild(ta);
  });
}
document.querySelectorAll('pre').forEach(function(pre){
  var btn = document.createElement('button');
  btn.className = 'copy-btn';
  btn.textContent = 'Copy';
  btn.addEventListener('click', function(){
    var code = pre.querySelector('code');
    var text = code ? code.innerText : pre.innerText;
    copyText(text).then(function(){
      btn.textContent = 'Copied!'; btn.classList.add('copied');
      setTimeout(function(){ btn.textContent='Copy'; btn.classList.remove('copied'); }, 1500);
    });
  });
  pre.appendChild(btn);
});
"""
}
