/*
 * Floor plan preview (EventShowDetailActivity, BestSeatsActivity): the plan image "seatplan" with a
 * transparent image "transparent" over it. init() gives the cover the plan's size and reports it.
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
		plan.onload = fitCover;
	fitCover();
}
