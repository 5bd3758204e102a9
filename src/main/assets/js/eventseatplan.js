/*
 * Seat plan page of EventSeatingPlanActivity. The server's page shows each seat twice: "Seat<id>"
 * (an open seat, tapped through tapSeat) and "HoldSeat<id>" (held, sold or reserved). The app adds
 * hightlight(), which marks the seats it holds as selected, and calls init() first.
 * Uses the jQuery stand-in; no dollar sign or backslash here either.
 */
function init() {
	// Seats of other price zones are shown dimmed and can't be picked.
	jQuery(".other").each(function () { this.onclick = null; });
}

/** A tap on an open seat: the app says whether it takes or drops it; the mark follows. */
function tapSeat(el, seatId, priceZoneId) {
	if (!window.ViewController || !ViewController.addSeat(seatId, priceZoneId))
		return;
	var seat = jQuery(el);
	if (seat.hasClass("selected"))
		seat.removeClass("selected");
	else
		seat.addClass("selected");
}
