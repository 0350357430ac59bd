/*
 * When Firebase reports a new instance ID token, the token is fetched and stored in the static
 * Xidstory_main.did field. Nothing is sent over the network in this class.
 */
package com.velralix.velralix_abookn;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class CustomFirebaseInstanceIdService extends FirebaseInstanceIdService {
    public CustomFirebaseInstanceIdService(){

    }

    @Override
    public void onTokenRefresh() {
        String refreshedtoken = FirebaseInstanceId.getInstance().getToken();
        sendRegistrationToServer(refreshedtoken);
    }

    private void sendRegistrationToServer(String refreshedtoken){
        Xidstory_main.did = refreshedtoken;
    }
}
