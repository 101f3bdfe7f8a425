// Default script: injected into every page that finishes loading, after the generated lines above.
if (document.activeElement == null || document.activeElement == document.body)
{
    var myInputs = document.getElementsByTagName('input');
    if (myInputs.length > 0) myInputs[0].focus();
}
