// Injected by MobilePlugin before each page and evaluated again by MainActivity after each trusted
// page: a click on a download link (the page's own, or the detached one that MainActivity's download
// listener clicks) saves the linked content through VisaPathMobile.saveFile instead of navigating.
(() => {
  if (window.__visaPathAdapter) return;
  window.__visaPathAdapter = true;
  const handles = (anchor) => {
    if (!anchor.hasAttribute('download')) return false;
    const url = new URL(anchor.href, location.href);
    return url.protocol === 'blob:' || url.protocol === 'data:' || url.origin === location.origin;
  };
  const save = (anchor) => fetch(anchor.href, { credentials: 'include' })
    .then((response) => response.blob())
    .then((blob) => new Promise((resolve, reject) => {
      const reader = new FileReader();
      reader.onload = () => resolve({
        base64: reader.result.slice(reader.result.indexOf(',') + 1),
        name: anchor.download,
        mime: blob.type || 'application/octet-stream',
      });
      reader.onerror = () => reject(reader.error);
      reader.readAsDataURL(blob);
    }))
    .then((file) => window.Capacitor.Plugins.VisaPathMobile.saveFile(file))
    .catch((error) => {
      if (error.code !== 'CANCELLED') alert(error.message);
    });
  const click = HTMLAnchorElement.prototype.click;
  HTMLAnchorElement.prototype.click = function () {
    if (handles(this)) save(this);
    else click.call(this);
  };
  document.addEventListener('click', (event) => {
    const anchor = event.target.closest?.('a');
    if (!anchor || !handles(anchor)) return;
    event.preventDefault();
    save(anchor);
  }, true);
})();
