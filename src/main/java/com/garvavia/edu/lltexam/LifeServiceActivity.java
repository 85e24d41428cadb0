/*
 * Offers a page of outside web services: each public handler takes the clicked View, builds a URL
 * and starts an ACTION_VIEW intent so whichever installed app handles it opens the page. Three
 * handlers first start the shared LocationTracker and append its latitude and longitude to the
 * query; the others use fixed URLs.
 */
package com.garvavia.edu.lltexam;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.garvavia.edu.lltexam.utils.LocationTracker;

import java.util.Locale;

public class LifeServiceActivity extends Activity {

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitle(R.string.life_service);
		setContentView(R.layout.life_service);
	}

	public void onFlight(View v) {
		// Fixed URL with no location; the flight and hotel handlers differ only in the path.
		Uri url = Uri
				.parse("http://touch.qunar.com/h5/flight/?bd_source=YOUR_SOURCE_ID");
		Intent intent = new Intent(Intent.ACTION_VIEW, url);
		startActivity(intent);
	}

	public void onHotel(View v) {
		Uri url = Uri
				.parse("http://touch.qunar.com/h5/hotel/?bd_source=YOUR_SOURCE_ID");
		Intent intent = new Intent(Intent.ACTION_VIEW, url);
		startActivity(intent);
	}

	public void onHouse(View v) {
		// The coordinates are read straight after start, with no waiting in this method, so they
		// are whatever the tracker holds at that moment.
		LocationTracker.getInstance().start(this);
		double lat = LocationTracker.getInstance().getLatitude();
		double lng = LocationTracker.getInstance().getLongitude();

		Uri url = Uri
				.parse(String
						.format(Locale.US, "http://jump.luna.58.com/jump/sclk?url=UWd1sHcYnHEdnW9QPj9OPjDdsyd1symVUZR_IgwfUh0hm1dhmyOMmv66UBun0jdkyMIunAGjuMPvyH6Eijb3UguQRMPvwbG1IWuhiyIEsgPPNDPFEywxPgGuNRKcyyVAHRFuRRFQnRRnNMGVIbOQRNDVrZKlIHDkER-QnZGuX-KJw7-EiAn1Ub67nLFcwR7EpywynZGbpZPONywRy-FuRgu5HgPCIHuRpD-g0DDLrDuCHzddXgIPn7G80yO7&lat=%f&lon=%f",
								lat, lng));
		Intent intent = new Intent(Intent.ACTION_VIEW, url);
		startActivity(intent);
	}

	public void onJob(View v) {
		// Same location steps as onHouse; only the long fixed redirect parameter differs.
		LocationTracker.getInstance().start(this);
		double lat = LocationTracker.getInstance().getLatitude();
		double lng = LocationTracker.getInstance().getLongitude();

		Uri url = Uri
				.parse(String
						.format(Locale.US, "http://jump.luna.58.com/jump/sclk?url=UWd1sHcYnHEdnW9QPj9OPjDdsyd1symVUZR_IgwfUh0hm1dlpA7f0A-8FbQk5gKpIdbkpbPh0Luur7KcrH6VIM7y0LuAiMPvwvuVEbtQ07GLR-RJI7u8iDOQUh7duD-KuZ9kIM7bnA6EsHRONNIRp7qCnDQsRWRMU-u8RYRwNAGrXMFJw7-zphFuUb6rR-RMU-udEhwxig-wuD-K0H6dXbq_0DDLuWKKsH6ApDtVIg-LHHKpUM78wE&lat=%f&lon=%f",
								lat, lng));
		Intent intent = new Intent(Intent.ACTION_VIEW, url);
		startActivity(intent);
	}

	public void onKeeper(View v) {
		// Same pattern again, with its own fixed redirect parameter.
		LocationTracker.getInstance().start(this);
		double lat = LocationTracker.getInstance().getLatitude();
		double lng = LocationTracker.getInstance().getLongitude();

		Uri url = Uri
				.parse(String
						.format(Locale.US, "http://jump.luna.58.com/jump/sclk?url=UWd1sHcYnHEdnW9QPj9OPjDdsyd1symVUZR_IgwfUh0hm1dJpy7lpAR8uzun0jdkyMIunAGjuMPvyH6Eijb3UguQRMPvwbG1IbIZUyIZELROHYd1HRKjiN7bg1RlyR7Ei7-nwbdiyRRi0H7RH7FlUgur0RRKsH6kXMNQnD7u0HKlygGEpbwuND6WnvOcwHPziDRwNA-bRWKluA61XR7bRRGiyRRvHYd1pDIZUyIZELROHYdApDtVIg-LHHKpUM78wE&lat=%f&lon=%f",
								lat, lng));
		Intent intent = new Intent(Intent.ACTION_VIEW, url);
		startActivity(intent);
	}
	
	public void onTielu(View v) {
		// A fixed path on the same wap host listed on the about screen; no location is sent.
		Uri url = Uri.parse("http://wap.examstudio.example/zpxx");
		Intent intent = new Intent(Intent.ACTION_VIEW, url);
		startActivity(intent);
	}
}
