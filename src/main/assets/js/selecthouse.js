/*
 * House chooser of EventSeatingPlanActivity: the floor plan image "seatplan", a transparent image
 * "transparent" over it with an image map whose areas call loadHouse(houseId). The app adds
 * drawHighlight(), which outlines the current house, and calls init() first. The app calls
 * showHouse(houseId, "0") when the user declines a house.
 * Uses the jQuery stand-in; no dollar sign or backslash here either.
 */
function fitCover() {
	var plan = document.getElementById("seatplan"), cover = document.getElementById("transparent");
	if (!plan || !cover)
		return;
	cover.width = plan.width;
	cover.height = plan.height;
	if (window.ViewController2 && ViewController2.getWidth)
		ViewController2.getWidth(String(jQuery(plan).width()), String(jQuery(plan).height()));
}

function init() {
	var plan = document.getElementById("seatplan");
	if (plan && !plan.complete)
		plan.onload = function () { fitCover(); if (window.drawHighlight) drawHighlight(); };
	fitCover();
}

/** A tap on a house: it is marked while the app asks whether to switch to it. */
function loadHouse(houseId) {
	showHouse(houseId, "1");
	if (window.ViewController2)
		ViewController2.loadHouse(houseId);
}

/** Marks ("1") or unmarks ("0") the tapped house on the cover. */
function showHouse(houseId, on) {
	jQuery("#transparent").css("opacity", on == "1" ? "0.3" : "");
	jQuery("#transparent").css("backgroundColor", on == "1" ? "#AA0500" : "");
}
