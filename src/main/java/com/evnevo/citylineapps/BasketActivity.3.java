package com.evnevo.citylineapps;

import android.util.Log;
import com.evnevo.CityLine2.Beans.BeanArrayList;
import com.evnevo.CityLine2.Beans.MiscellaneousBean;
import com.evnevo.CityLine2.Beans.ShowBean;
import com.evnevo.CityLine2.Beans.ShowEventBean;
import com.evnevo.CityLine2.Beans.ShowGroupBean;
import com.evnevo.CityLine2.Beans.ShowLocationBean;
import com.evnevo.CityLine2.Beans.VenueBean;
import com.evnevo.CityLine2.Beans.VenueFacilityBean;
import com.evnevo.CityLine2.UTSVTransactionUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BasketActivity extends _Abstract4TabActivity {

	MiscellaneousBean miscBean;
	BeanArrayList<ShowEventBean> showEventList = null;
	BeanArrayList<ShowGroupBean> showGroupList = null;
	BeanArrayList<ShowLocationBean> showLocationList = null;
	BeanArrayList<ShowBean> showList = null;
	private boolean[] isCalled = new boolean[10];
	/**
	 * processData runs only once all ten flags in isCalled are true. The flags are not cleared
	 * here, so every call after that runs processData again.
	 */
	private void checkCompleted(){
		if(	isCalled[0] && isCalled[1] && isCalled[2] && isCalled[3] && isCalled[4]
			&& isCalled[5] && isCalled[6] && isCalled[7] && isCalled[8] && isCalled[9]){

				processData();

		}
	}

	UTSVTransactionUtil currentTranUtil;

	// Gathers the seats held in the basket for each show, matches each show to its group, event,
	// location, venue and facility, stores those links in maps and loads the ticket detail.
	private void processData(){

		// Posted to _Handler so the loading dialog and the detail views are driven from that
		// handler's thread.
		_Handler.post(new Runnable() {

			@Override
			public void run() {

				// With no current transaction, only the dialog is closed and the maps keep their
				// previous contents.
				if(rat.getCurrentUTSVTransactionUtil() == null){

					dismissLoading();

				}else{

					currentTranUtil = rat.getCurrentUTSVTransactionUtil();


					showLoading(getResources().getString(R.string.loading_win_title), getResources().getString(R.string.loading_msg_processing), null);



					// Collect the seats of each show in the basket
					if(ResourceTaker.ISDEBUG)Log.d(this.getClass().getName(), "showIdListInBasket :"+showIdListInBasket.size());
					for ( String showId : showIdListInBasket ){
						List<UTSVTransactionUtil.TransactionSeatBean> transactionSeatBeanList = new ArrayList<UTSVTransactionUtil.TransactionSeatBean>();
						List<String> priceZoneList = currentTranUtil.getShowPriceZoneList(showId);
						for ( String priceZone : priceZoneList ){

							List<String> seatIdList = currentTranUtil.getSeatIdSeatSubIdList(showId, priceZone);
							if ( seatIdList != null ) {

								if(ResourceTaker.ISDEBUG)Log.d(this.getClass().getName(), "showId("+showId+") seat:"+ seatIdList.size());
								for ( String seatId : seatIdList ){

									UTSVTransactionUtil.TransactionSeatBean bean = currentTranUtil.getShowPriceZoneTransactionSeatBean(showId, priceZone, seatId);
									if ( bean != null ) {

										transactionSeatBeanList.add(bean);

									}

								}


							}

						}
						if(ResourceTaker.ISDEBUG)Log.d(this.getClass().getName(), "showId("+showId+") transactionSeatBeanList:"+ transactionSeatBeanList.size());

						// Shows with no seat beans, whether from null seat lists or null beans,
						// are skipped.
						if ( transactionSeatBeanList.size() > 0 ) {

							// Any show in the basket must be matched through group, event,
							// location, venue and facility. If a link is missing, its seats are
							// left out of every map without notice. If a link matches more than
							// once, the later match overwrites the map entries and
							// loadShowTicketDetail runs once per matching combination.
							for ( ShowBean showBean : showList ) {
								if (showBean.strId.equals( showId ) ) {

									for ( ShowGroupBean showGroupBean : showGroupList ) {
										if (showGroupBean.strOId.equals( showBean.strShowGroupId ) ){

											for ( ShowEventBean showEventBean : showEventList ) {
												if (showEventBean.strOId.equals( showGroupBean.strShowEventOId ) ){

													for ( ShowLocationBean showLocationBean : showLocationList ) {
														if (showLocationBean.strShowGroupId.equals( showGroupBean.strOId ) ) {

															for ( VenueBean venueBean : miscBean.venueList ) {
																if (showLocationBean.strVenueId.equals( venueBean.strId )) {

																	for ( VenueFacilityBean venueFacilityBean : miscBean.venueFacilityList ) {
																		if (showLocationBean.strVenueFacilityId.equals( venueFacilityBean.strId )) {


																			mpShowBeanByShowId.put(showId, showBean);
																			mpShowGroupBeanByShowId.put(showId, showGroupBean);
																			mpShowEventBeanByShowId.put(showId, showEventBean);
																			mpShowLocationBeanByShowId.put(showId, showLocationBean);
																			mpVenueBeanByShowId.put(showId, venueBean);
																			mpVenueFacilityBeanByShowId.put(showId, venueFacilityBean);
																			mpTransactionSeatList.put(showId, transactionSeatBeanList);

																			// Show detail
																			loadShowTicketDetail(showBean,
																					showGroupBean,
																					showEventBean,
																					showLocationBean,
																					venueBean,
																					venueFacilityBean,
																					transactionSeatBeanList);

																		}
																	}

																}
															}

														}
													}

												}
											}

										}
									}

								}
							}

						}

					}

					dismissLoading();

				}

			}

		});

	}

	/**
	 * Shows are keyed by show id. processData fills these maps only for shows whose full chain
	 * matched.
	 */
	List<String> showIdListInBasket = new ArrayList<String>();
	Map<String, ShowBean> mpShowBeanByShowId = new HashMap<String, ShowBean>();
	Map<String, ShowGroupBean> mpShowGroupBeanByShowId = new HashMap<String, ShowGroupBean>();
	Map<String, ShowEventBean> mpShowEventBeanByShowId = new HashMap<String, ShowEventBean>();
	Map<String, ShowLocationBean> mpShowLocationBeanByShowId = new HashMap<String, ShowLocationBean>();
	Map<String, VenueBean> mpVenueBeanByShowId = new HashMap<String, VenueBean>();
	Map<String, VenueFacilityBean> mpVenueFacilityBeanByShowId = new HashMap<String, VenueFacilityBean>();
	Map<String, List<UTSVTransactionUtil.TransactionSeatBean>> mpTransactionSeatList = new HashMap<String, List<UTSVTransactionUtil.TransactionSeatBean>>();

}
