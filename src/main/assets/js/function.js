/*
 * Movie seat plan page (ShowDetailActivity): the server's page is a table "seatplan" of seat cells.
 * init() works out a seat width that fits the widest row on the screen and tells the app.
 * Uses the jQuery stand-in; no dollar sign or backslash here either (the app inserts this file as
 * a replacement text).
 */
function init() {
	var cells = 0;
	jQuery("tr").each(function () {
		if (this.cells.length > cells)
			cells = this.cells.length;
	});
	if (cells > 0 && window.ViewController && ViewController.setWidth)
		ViewController.setWidth(Math.floor(document.body.clientWidth / cells));
}
