// The menu object that the dhtml form of the NAVIGATION tag fills: each item with its link,
// target and submenu; html() writes the menu as nested lists.
function MTMenu() {
  this.items = [];
}
MTMenu.prototype.addItem = function (text, url, target, metadataPage) {
  this.items.push({ text: text, url: url, target: target, metadataPage: metadataPage, submenu: null });
};
MTMenu.prototype.makeLastSubmenu = function (submenu) {
  this.items[this.items.length - 1].submenu = submenu;
};
MTMenu.prototype.html = function () {
  var out = "<ul>";
  for (var i = 0; i < this.items.length; i++) {
    var item = this.items[i];
    out += "<li>" + (item.url ? "<a href=\"" + item.url + "\" target=\"" + item.target + "\">" + item.text + "</a>" : item.text);
    if (item.submenu) out += item.submenu.html();
    out += "</li>";
  }
  return out + "</ul>";
};
