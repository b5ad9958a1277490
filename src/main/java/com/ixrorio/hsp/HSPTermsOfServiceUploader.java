/*
 * Keeps members' terms-of-service consents in a JSON dump file in the app's private files
 * directory, keyed by member number, and sends them to a server once a member is logged in.
 * setTermsOfService queues the terms in the file in the background when launching info or the
 * auto-login token is missing; otherwise executeDelayedRequest runs on a pool thread. That thread
 * merges the new terms into the file, then reads every queued entry and sends each in turn through
 * the member-server or mashup path. After each accepted entry it rewrites the file without it.
 * getTermsOfService is a separate asynchronous read through the mashup request API. Each rewrite
 * deletes the file and then appends one JSON line, and both steps lock sLock.
 */
package com.ixrorio.hsp;

import XDR.XDRException;

import android.content.Context;
import android.text.TextUtils;

import com.ixrorio.hsp.auth.lnc.LncInfoManager;
import com.ixrorio.hsp.core.HSPResHandler;
import com.ixrorio.hsp.core.HSPServiceDomain;
import com.ixrorio.hsp.core.HSPThreadPoolManager;
import com.ixrorio.hsp.core.HSPUiResHandler;
import com.ixrorio.hsp.core.MashupMessageUtil;
import com.ixrorio.hsp.mashup.HSPMashupService;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.util.HttpUtil;
import com.ixrorio.hsp.util.Log;
import com.ixrorio.hsp.util.StringUtil;
import com.ixrorio.hsp.xdr.hsp13.request.ReqTermsOfService;
import com.ixrorio.hsp.xdr.hsp13.request.TermsOfService;
import com.ixrorio.hsp.xdr.hsp13.response.AnsTermsOfService;
import com.ixrorio.hspls.api.AuthDataManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a internal class.<br>
 * This class is for handling of uploading member's terms of service to HSP server.
 *
 */
public class HSPTermsOfServiceUploader {
    /** TAG for this class */
    private static final String TAG = HSPTermsOfServiceUploader.class.getSimpleName();

    /**
     * Singleton - Private Constructor
     */
    private HSPTermsOfServiceUploader() {
        // Runs once, when the Singleton holder class is initialized; initialize only logs.
        initialize();
    }

    /**
     * Singleton - get instance
     * 
     * @return HSPTermsOfServiceUploader instance
     */
    private static synchronized HSPTermsOfServiceUploader getInstance() {
        // The nested holder is loaded on the first call here, so the uploader is built lazily and
        // only once.
        return HSPTermsOfServiceUploader.Singleton.instance;
    }

    /**
     * Singleton - Inner Class.
     * <p>
     * Used for lazy initialization of HSPTermsOfServiceUploader.
     */
    private static class Singleton {
        /**
         * Class initialization of the holder creates this instance the first time Singleton is
         * touched.
         */
        public static final HSPTermsOfServiceUploader instance = new HSPTermsOfServiceUploader();
    }

    /**
     * Initializes this uploader.
     */
    private void initialize() {
        Log.d(TAG, "initialize");
    }

    /** File name of dump file to upload terms of service */
    private static final String sTermsDataFileName = "hsptermsofservice.json";
    /**
     * Monitor shared by file deletion and appending, so that these two steps never interleave.
     */
    private static final Object sLock = new Object[0];
    /**
     * 500 * 1024 = 512000 bytes; writeTermsDataFileSync writes nothing when the existing file is
     * already longer than this.
     */
    private static final int sMaxDumpFileSize = 500 * 1024;

    public static void testReadTermsDataFile() {
        // Starts a background read of the dump file whose result is only logged; nothing is sent
        // or changed.
        getInstance().readTermsDataFile();
    }
    
    /**
     * Get terms of service from server
     * @param memberNo 회원 SNO
     * @param callback Called after completed
     */
    public static void getTermsOfService(long memberNo,
                                   final HSPUtil.HSPTermsOfServiceCB callback) {
        // Fetches the member's stored consents asynchronously; the callback gets the converted
        // list on success or null with an error result.
        Log.d(TAG, "getTermsOfService");

        // Check if Toast game
        if (!LncInfoManager.isToastGame()) {
            // Games that are not Toast games get error 4106 through the callback, and no request
            // is made.
            Log.w(TAG, "getTermsOfService() cannot be called in brand type : " + LncInfoManager.getBrandType());
            if (callback != null) {
                callback.onReceive(null, 
                        HSPResult.getResult("HSPSERVICE", 
                                4106, 
                                "getTermsOfService() cannot be called in brand type : " + LncInfoManager.getBrandType()));
            }
            return;
        }

        // The handler decodes the body only when the transport result succeeded; a header status
        // of 0 yields the converted list, and any other status is reported as 4116 carrying that
        // status.
        HSPResHandler resHandler = new HSPUiResHandler() {
            @Override
            public void onReceive(Object context, HSPResult result, byte[] resData) {
                Log.d(TAG, "onReceive().result : " + result);
                if (callback != null) {
                    if (result.isSuccess()) {
                        AnsTermsOfService ansMsg = new AnsTermsOfService();
                        MashupMessageUtil.load(ansMsg, resData);
                        if (ansMsg.header.status == 0) {
                            List<HSPTermsOfService> returnValues = getHSPTermsListFromResponse(ansMsg);
                            callback.onReceive(returnValues, result);
                        } else {
                            callback.onReceive(null, HSPResult.getResult("HSPSERVICE", 
                                                                         4116, 
                                                                         ansMsg.header.status));
                        }
                    } else {
                        callback.onReceive(null, result);
                    }
                }
            }
        };

        // request service
        ReqTermsOfService reqMsg = new ReqTermsOfService();
        // The header is filled before the body fields, and gameNo comes from HSPCore rather than
        // from the caller.
        MashupMessageUtil.makeHeader(reqMsg.header);
        reqMsg.gameNo = HSPCore.getInstance().getGameNo();
        reqMsg.memberNo = memberNo;
        // isGetter true makes this a read request; updateToHSPServerSync sends the same message
        // type with false to write.
        reqMsg.isGetter = true;
        // Returns at once; the handler above is invoked later with the response.
        MashupMessageUtil.request(reqMsg, resHandler);
    }

    /**
     * Save member's terms of service to server.
     * <p>
     * You have to make category and yes/no answer to the input list.
     *  
     * <p>
     *   List&lt;HSPTermsOfService&gt; res = new ArrayList&lt;HSPTermsOfService&gt;();<br>
     *   HSPTermsOfService term = new HSPTermsOfService();<br>
     *   term.category = HSPTermsOfService.agreedIxrorioPolicy;<br>
     *   term.answer = true;<br>                           
     *   res.add(term);
     *   <br>
     *   ...
     *   <br>
     *   ...
     * 
     * 
     * @param memberNo Member Number
     * @param terms  Input Parameter List
     * @param callback Is called after completed HSP transaction flow
     */
    public static void setTermsOfService(long memberNo, List<HSPTermsOfService> terms,
                                   final HSPUtil.HSPTermsOfServiceCB callback) {
        // Either sends the terms now or only queues them in the dump file; in both cases they end
        // up in the file first.
        Log.d(TAG, "setTermsOfService()");

        // Without launching info the callback gets 4110 right away, but the terms are still
        // queued, so a later executeDelayedRequest can send them.
        if (!LncInfoManager.isExistLaunchingInfo()) {
            Log.w(TAG, "Launching info is not exist.");
            if (callback != null) {
                callback.onReceive(null, HSPResult.getResult("HSPSERVICE", 
                                                             4110, 
                                                             "Launching info is not exist."));
            }
            // This write runs on a pool thread, so it may finish after the callback above has
            // already returned.
            getInstance().updateTermsDataFile(memberNo, terms);
            return;
        }
        
        // Check if there is OAuth access token
        String autoLoginToken = AuthDataManager.getAutoLoginTokenWithoutObject();
        // A missing auto-login token is handled like missing launching info: error 61441 to the
        // callback, and the terms still go to the file.
        if (TextUtils.isEmpty(autoLoginToken)) {
            Log.w(TAG, "OAuth access token is not exist.");
            if (callback != null) {
                callback.onReceive(null, 
                        HSPResult.getResult("HSPSERVICE", 
                                61441, 
                                "OAuth access token is not exist."));
            }
            getInstance().updateTermsDataFile(memberNo, terms);
            return;
        }
        
        // Boxing memberNo marks this as a real submission; the public overload passes null to mean
        // flush only.
        getInstance().executeDelayedRequest(Long.valueOf(memberNo), terms, callback);
    }
    
    /**
     * Sends nothing new: the worker first moves entries stored under member numbers below 1 to the
     * logged-in member, then tries every queued entry.
     */
    public static void executeDelayedRequest(final HSPUtil.HSPTermsOfServiceCB callback) {
        getInstance().executeDelayedRequest(null, null, callback);
    }
    
    /**
     * All file work and all server calls happen on one pool thread, so the synchronous helpers
     * below never block the caller.
     */
    private void executeDelayedRequest(final Long memberNo, final List<HSPTermsOfService> terms,
            final HSPUtil.HSPTermsOfServiceCB finalCallback) {
        HSPThreadPoolManager.execute(new Runnable() {
            @Override
            public void run() {
                // Either branch rewrites the file before it is read back below, so the new terms
                // are sent together with older queued ones.
                if (memberNo == null || terms == null) {
                    getInstance().updateNotLoggedInDataSync();
                } else {
                    getInstance().updateTermsDataFileSync(memberNo, terms);
                }

                // With no logged-in member (number below 1) the terms stay queued and the callback
                // gets 4105.
                if (HSPCore.getInstance().getMemberNo() < 1) {
                    if (finalCallback != null) {
                        finalCallback.onReceive(null, HSPResult.getResult("HSPSERVICE", 
                                4105, 
                                "Data will be sent to server automatically after log in"));
                    }
                    return;
                }
                
                Map<Long, List<HSPTermsOfService>> map;
                Map<Long, List<HSPTermsOfService>> restMap;
                try {
                    map = getInstance().readTermsDataFileSync();
                    // restMap is a copy, so sent entries can be removed from it while the loop
                    // iterates over map's key set.
                    restMap = new HashMap<Long, List<HSPTermsOfService>>();
                    restMap.putAll(map);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.w(TAG, "Exception : " + e.getMessage());
                    if (finalCallback != null) {
                        finalCallback.onReceive(null, 
                                HSPResult.getResult("HSPSERVICE", 
                                        61441, 
                                        "Exception : " + e.getMessage()));
                    }
                    // A file that cannot be parsed aborts the whole flush with 61441; nothing is
                    // sent.
                    return;
                }
                
                boolean succeededAll = true;
                HSPUtil.HSPTermsOfServiceCB tempCallback = finalCallback;
                Set<Long> keySet = map.keySet();
                // Entries are tried one by one; a failed entry stays in restMap and therefore in
                // the file.
                for (Long key : keySet) {
                    HSPUtil.HSPTermsOfServiceCB callback = null;
                    
                    // Check if the last request is same to this queueing data,
                    // match finalCallback to last SnO
                    if (key.equals(memberNo)) {
                        callback = tempCallback;
                        tempCallback = null;
                    }
                    List<HSPTermsOfService> elemTerms = map.get(key);
                    // True only when the chosen server accepted the entry; the per-entry callback,
                    // if any, has already been called.
                    boolean result = getInstance().updateToServerSync(key, elemTerms, callback);
                    if (result) {
                        // After each success the file is rebuilt from restMap, so it holds only
                        // unsent entries even if a later entry fails. Example: queued members 5
                        // and 7, 5 succeeds, so the file now holds only 7; 7 fails and stays.
                        restMap.remove(key);
                        
                        // wait for saving file then save next queue list
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            Log.w(TAG, e.getMessage());
                        }
                        
                        getInstance().deleteTermsDataFileSync();
                        
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            Log.w(TAG, e.getMessage());
                        }
                        
                        // A null JSON string from makeJsonString is still passed on and appended.
                        getInstance().writeTermsDataFileSync(makeJsonString(restMap));
                    } else {
                        succeededAll = false;
                    }

                    try {
                        // Each entry, accepted or not, is followed by a 200 ms pause before the
                        // next one.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Log.w(TAG, e.getMessage());
                    }
                }
                // Reached with a non-null callback only when no entry matched memberNo. An empty
                // file skips the loop, leaves succeededAll true and reports success.
                if (tempCallback != null) {
                    if (succeededAll) {
                        tempCallback.onReceive(null, HSPResult.getSuccessResult("HSPSERVICE"));
                    } else {
                        // Any failed entry makes the summary 61441, naming the dump file where the
                        // failed entries remain.
                        tempCallback.onReceive(null, 
                                HSPResult.getResult("HSPSERVICE", 
                                        61441, 
                                        "There is failed list : " + sTermsDataFileName));
                    }
                }
            }
        });
    }
    
    private boolean updateToServerSync(final long memberNo, final List<HSPTermsOfService> termValue,
            final HSPUtil.HSPTermsOfServiceCB callback) {
        boolean result = true;
        // Non-Kakao Ixrorio-brand games send consent to the member server, and everything else
        // goes to the HSP mashup service. Either path returns false when the terms were not sent.
        if (!HSPServiceDomain.isKakaoGame() && LncInfoManager.isIxrorioBrand()) {
            result = updateToMemberServerSync(memberNo, termValue, callback);
        } else {
            result = updateToHSPServerSync(memberNo, termValue, callback);
        }
        return result;
    }
    
    /**
     * Update Terms of service to member server
     * 
     * @param memberNo Member Number
     * @param terms  Input Parameter List
     * @param callback Is called after completed HSP transaction flow
     * @return true only when the member server answered with resultCode 0
     */
    private boolean updateToMemberServerSync(final long memberNo, final List<HSPTermsOfService> terms,
                                   final HSPUtil.HSPTermsOfServiceCB callback) {
        // Preconditions are checked in a fixed order, and the first failing one reports its code
        // and returns false, which keeps the entry queued.
        Log.d(TAG, "updateToMemberServer()");

        // Error 4105 when no member is logged in.
        if (HSPCore.getInstance().getMemberNo() < 1) {
            Log.w(TAG, "This function should be called after logged in.");
            if (callback != null) {
                callback.onReceive(null, HSPResult.getResult("HSPSERVICE", 
                                                             4105, 
                                                             "This function should be called after logged in."));
            }
            return false;
        }

        // Check if there is launching info
        if (!LncInfoManager.isExistLaunchingInfo()) {
            Log.w(TAG, "Launching info is not exist.");
            if (callback != null) {
                callback.onReceive(null, HSPResult.getResult("HSPSERVICE", 
                                                             4110, 
                                                             "Launching info is not exist."));
            }
            return false;
        }

        // Check if there is OAuth access token
        String autoLoginToken = AuthDataManager.getAutoLoginTokenWithoutObject();
        if (TextUtils.isEmpty(autoLoginToken)) {
            Log.w(TAG, "OAuth access token is not exist.");
            if (callback != null) {
                callback.onReceive(null, 
                        HSPResult.getResult("HSPSERVICE", 
                                61441, 
                                "OAuth access token is not exist."));
            }
            return false;
        }

        // Check if there is guest user
        if (HSPCore.getInstance().isGuestLogin()) {
            Log.w(TAG, "Guest user cannot call this function.");
            if (callback != null) {
                callback.onReceive(null, 
                                   HSPResult.getResult("HSPSERVICE", 
                                                       131122, 
                                                       "Guest user cannot call this function."));
            }
            return false;
        }

        // Validate that provide memberNo should be same to logged in member
        if (HSPCore.getInstance().getMemberNo() != memberNo) {
            Log.w(TAG, "Logged SNO(" + HSPCore.getInstance().getMemberNo() 
                        + ") != request SNO(" + memberNo + ")");
            if (callback != null) {
                callback.onReceive(null, HSPResult.getResult("HSPSERVICE", 
                                                             61441, 
                                                             "Logged SNO(" + HSPCore.getInstance().getMemberNo() 
                                                             + ") != request SNO(" + memberNo + ")"));
            }
            return false;
        }

        String hspClientId = LncInfoManager.getIdpClientId();
        boolean providePrivacy = false;

        // multi category handling
        boolean hasValue = false;
        try {
            // Only the agreedProvidePaycoWithPrivacy answer is sent; the first matching term wins
            // and other categories are ignored. A null list or a null category throws here and is
            // reported as 61441.
            for (HSPTermsOfService term : terms) {
                if (term.category.equalsIgnoreCase(HSPTermsOfService.agreedProvidePaycoWithPrivacy)) {
                    providePrivacy = term.answer;
                    hasValue = true;
                    break;
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
            Log.w(TAG, "Exception : " + e.getMessage());
            
            if (callback != null) {
                callback.onReceive(null, HSPResult.getResult("HSPSERVICE", 
                                                             61441,
                                                             e.getMessage()));
            }
            return false;
        }
            
        // Error 4099 when the list has no such category.
        if (!hasValue) {
            Log.w(TAG, "There is not category : agreedProvidePaycoWithPrivacy");
            if (callback != null) {
                callback.onReceive(null, HSPResult.getResult("HSPSERVICE", 
                        4099,
                        "There is not category : agreedProvidePaycoWithPrivacy"));
            }
            return false;
        }

        
        // Builds client_id, prmtInfoRcvYn and access_token as URL-encoded query parameters; an
        // answer of true gives prmtInfoRcvYn=Y and false gives N.
        String sendUrl = LncInfoManager.getPrivacyProvidingAgreementUrl();

        // generate queries to call rest api
        sendUrl += "?client_id=" + StringUtil.getSafeUrlEncodedString(hspClientId);
        sendUrl += "&prmtInfoRcvYn=" + StringUtil.getSafeUrlEncodedString(providePrivacy ? "Y" : "N");
        sendUrl += "&access_token=" + StringUtil.getSafeUrlEncodedString(autoLoginToken);
        // the access token is left out of the log
        Log.v(TAG, "Call URL : " + sendUrl.substring(0, sendUrl.lastIndexOf("&access_token=")));

        // call rest api
        try {
            // Synchronous GET whose content is returned as a String.
            HttpUtil.HttpResult result = HttpUtil.queryRESTUrlWithGET(sendUrl, 
                    null, HttpUtil.ResponseType.STRING);
            int resultStatusCode = result.getStatusCode();

            // Only an HTTP 200 body is parsed. It must be JSON with a header object; resultCode 0
            // is success, and any other code yields 61441 with that code and the server's
            // resultMessage.
            if (result != null && resultStatusCode == HttpURLConnection.HTTP_OK) {
                try {
                    String responseJson = (String) result.getContent();

                    JSONObject json = new JSONObject(responseJson);
                    JSONObject header = json.getJSONObject("header");

                    int resultCode = header.getInt("resultCode");
                    if (resultCode == 0) {
                        Log.i(TAG, "updateToMemberServer() [Succeeded. resultCode : 0]");
                        if (callback != null) {
                            callback.onReceive(null, HSPResult.getSuccessResult("HSPSERVICE"));
                        }
                        return true;
                    } else {
                        Log.w(TAG, "updateToMemberServer() [Failed. resultCode : " + resultCode 
                                + ", resultMessage : " + header.getString("resultMessage") + "]");
                        if (callback != null) {
                            callback.onReceive(null, HSPResult.getResult("HSPSERVICE", 
                                    61441, 
                                    resultCode, 
                                    "updateToMemberServer() failed. resultMessage : " + header.getString("resultMessage")));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.w(TAG, "Exception : " + e.getMessage());
                    if (callback != null) {
                        callback.onReceive(null, HSPResult.getResult("HSPSERVICE", 
                                61441, 
                                "updateToMemberServer() failed. Exception : " + e.getMessage()));
                    }
                }
            } else {
                // A non-200 status is reported as 4115 with the HTTP status code.
                Log.w(TAG, "updateToMemberServer() failed : [HttpResult.getStatusCode : " + resultStatusCode + "]");
                if (callback != null) {
                    callback.onReceive(null, HSPResult.getResult("HSPSERVICE", 
                            4115, 
                            resultStatusCode, 
                            "updateToMemberServer() failed"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "Exception : " + e.getMessage());
            if (callback != null) {
                callback.onReceive(null, HSPResult.getResult("HSPSERVICE", 
                        61441, 
                        "updateToMemberServer() failed. Exception : " + e.getMessage()));
            }
        }
        // Every path except resultCode 0 ends here, so the entry stays queued.
        return false;
    }

    /**
     * Converts the terms to mashup items, sends them in one blocking request and returns true only
     * when the answer header status is 0.
     */
    private boolean updateToHSPServerSync(final long memberNo, final List<HSPTermsOfService> terms,
            final HSPUtil.HSPTermsOfServiceCB callback) {
        Log.d(TAG, "updateToHSPServer(" + memberNo + ")");
        boolean result = false;

        StringBuilder builder = new StringBuilder("ReqTermsOfService(");

        // create list
        List<TermsOfService> tosList = new ArrayList<TermsOfService>();

        boolean isFirstItem = true;
        // convert hsp service type to mashup type
        for (HSPTermsOfService term : terms) {
            TermsOfService item = new TermsOfService();

            // Terms with an empty category are dropped with a warning rather than failing the
            // request.
            if (TextUtils.isEmpty(term.category)) {
                Log.w(TAG, "The category is empty in the input list.");
                continue;
            }

            // The validity check only logs; its return value is ignored, so unknown categories are
            // still sent.
            checkInputCategory(term.category);

            item.category = term.category;
            // The boolean answer is sent as "Y" or "N".
            item.answer = term.answer ? "Y" : "N";

            if (isFirstItem) {
                isFirstItem = false;
            } else {
                builder.append(", ");
            }
            builder.append(item.category);
            builder.append(" : ");
            builder.append(item.answer);

            tosList.add(item);
        }
        builder.append(")");
        Log.v(TAG, builder.toString());

        // When every term was dropped, or the list was empty, no request is made and the result is
        // 61441.
        if (tosList.size() < 1) {
            Log.w(TAG, "Input parameter is not exist");
            if (callback != null) {
                callback.onReceive(null, HSPResult.getResult("HSPSERVICE", 
                        61441, 
                        "Input parameter is not exist"));
            }
            result = false;
        } else {
            ReqTermsOfService reqMsg = new ReqTermsOfService();
            MashupMessageUtil.makeHeader(reqMsg.header);
            reqMsg.gameNo = HSPCore.getInstance().getGameNo();
            reqMsg.memberNo = memberNo;
            // isGetter false turns the same message type into a write.
            reqMsg.isGetter = false;

            reqMsg.tosList.addAll(tosList);

            try {
                byte[] reqData = reqMsg.Save();
                // Blocks until the answer arrives; a null reply is treated as a timeout and
                // reported as 4098.
                byte[] recData = HSPMashupService.requestSync(reqData);
                if (recData != null) {
                    AnsTermsOfService ansMsg = new AnsTermsOfService();
                    MashupMessageUtil.load(ansMsg, recData);
                    // Status 0 is success; the callback gets the server's list converted by
                    // getHSPTermsListFromResponse.
                    if (ansMsg.header.status == 0) {
                        result = true;
                        if (callback != null) {
                            List<HSPTermsOfService> returnValues = getHSPTermsListFromResponse(ansMsg);
                            callback.onReceive(returnValues, HSPResult.getSuccessResult("HSPSERVICE"));
                        }
                    } else {
                        Log.w(TAG, "Failed to request mashup service. AnsHeader.status : " + ansMsg.header.status);
                        if (callback != null) {
                            callback.onReceive(null, HSPResult.getResult("HSPSERVICE", 
                                    4115, 
                                    ansMsg.header.status, 
                                    "Failed to request mashup service."));
                        }
                    }
                } else {
                    Log.w(TAG, "Timeout occurred when request mashup service.");
                    if (callback != null) {
                        callback.onReceive(null, HSPResult.getResult("HSPSERVICE", 
                                4098, 
                                "Timeout occurred when request mashup service."));
                    }
                }
            } catch (SocketTimeoutException se) {
                se.printStackTrace();
                Log.w(TAG, "SocketTimeoutException occurred when request mashup service : " 
                        + se.getMessage());
                if (callback != null) {
                    callback.onReceive(null, HSPResult.getResult("HSPSERVICE", 
                            4098, 
                            "SocketTimeoutException occurred when request mashup service : " 
                            + se.getMessage()));
                }
            } catch (IOException ie) {
                ie.printStackTrace();
                Log.w(TAG, "IOException occurred when reqMsg.Save() : " + ie.getMessage());
                if (callback != null) {
                    callback.onReceive(null, HSPResult.getResult("HSPSERVICE", 
                            61441, 
                            "IOException occurred when request mashup service : " 
                            + ie.getMessage()));
                }
            } catch (XDRException xe) {
                xe.printStackTrace();
                Log.w(TAG, "XDRException occurred when reqMsg.Save() : " + xe.getMessage());
                if (callback != null) {
                    callback.onReceive(null, HSPResult.getResult("HSPSERVICE", 
                            61441, 
                            "XDRException occurred when request mashup service : " 
                            + xe.getMessage()));
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.w(TAG, "An exception occurred when request mashup service : " + e.getMessage());
                if (callback != null) {
                    callback.onReceive(null, HSPResult.getResult("HSPSERVICE", 
                            61441, 
                            "An exception occurred when request mashup service : " + e.getMessage()));
                }
            }
        }
        return result;
    }

    /**
     * Converts answer items, skipping those with an empty category. answer is true only for "Y" in
     * any case, so "y" gives true while "N", "" or null give false; the dates are copied
     * unchanged.
     */
    private static List<HSPTermsOfService> getHSPTermsListFromResponse(AnsTermsOfService ansMsg) {
        List<HSPTermsOfService> returnValues = new ArrayList<HSPTermsOfService>();

        StringBuilder builder = new StringBuilder("getHSPTermsListFromResponse() : ");

        boolean isFirstItem = true;
        // data conversion between HSPTermsOfService and TermsOfService
        for (com.ixrorio.hsp.xdr.hsp13.response.TermsOfService val : ansMsg.tosList) {
            if (TextUtils.isEmpty(val.category)) {
                continue;
            }

            HSPTermsOfService item = new HSPTermsOfService();
            item.category = val.category;
            item.answer = !TextUtils.isEmpty(val.answer) 
                          && val.answer.equalsIgnoreCase("Y");
            item.firstDate = val.firstDate;
            item.modDate = val.modDate;

            if (isFirstItem) {
                isFirstItem = false;
            } else {
                builder.append(", ");
            }
            builder.append(val.category);
            builder.append(" : (");
            builder.append(val.answer);
            builder.append(", ");
            builder.append(val.firstDate);
            builder.append(", ");
            builder.append(val.modDate);
            builder.append(")");

            returnValues.add(item);
        }

        builder.append("]");
        Log.v(TAG, builder.toString());

        return returnValues;
    }
    
    /**
     * Looks the category up as a string in HSPTermsOfService via HSPUtil and logs a warning when
     * it is absent.
     */
    private static boolean checkInputCategory(String category) {
        Log.d(TAG, "checkInputCategory(" + category + ")");
        boolean isValid = true;
        
        if (!HSPUtil.containsStringInClass("com.ixrorio.hsp.HSPTermsOfService", category)) {
            Log.w(TAG, "The input category '" + category + "' is not defined in HSPTermsOfService.");
            isValid = false;
        }
        return isValid;
    }

    /**
     * Serializes the map as one JSON object keyed by the member number as a string, each value an
     * array of category/answer objects with dates only when non-empty. Example: member 5 with one
     * term gives {"5":[{"category":"…","answer":true}]}. Items with an empty category are left
     * out, and any exception returns null.
     */
    private static String makeJsonString(Map<Long, List<HSPTermsOfService>> paramMap) {
        try {
            JSONObject mapJsonObj = new JSONObject();
            Set<Long> keySet = paramMap.keySet();
            for (Long key : keySet) {
                JSONArray jsonArrayObj = new JSONArray();
                List<HSPTermsOfService> list = paramMap.get(key);
                for (HSPTermsOfService item : list) {
                    if (!TextUtils.isEmpty(item.category)) {
                        JSONObject elem = new JSONObject();
                        elem.put("category", item.category);
                        elem.put("answer", item.answer);
                        if (!TextUtils.isEmpty(item.firstDate)) {
                            elem.put("firstDate", item.firstDate);
                        }
                        if (!TextUtils.isEmpty(item.modDate)) {
                            elem.put("modDate", item.modDate);
                        }
                        jsonArrayObj.put(elem);
                    }
                }
                mapJsonObj.put(key.toString(), jsonArrayObj);
            }
            String result = mapJsonObj.toString();
            Log.v(TAG, "makeJsonString : " + result);
            return result;
        } catch (JSONException je) {/* intentionally suppress exception */} 
          catch (Exception e) {/* intentionally suppress exception */}
        return null;
    }
    
    private void writeTermsDataFileSync(String logJsonString) {
        // Appends one line to the dump file; callers in this class delete the file just before, so
        // the line becomes the file's whole content.
        Log.d(TAG, "writeTermsDataFileSync("+logJsonString+")");
        
        File file = new File(ResourceUtil.getContext().getFilesDir(), sTermsDataFileName);
        Log.d(TAG, "file path:"+file.getAbsolutePath()+", file size : "+file.length());
        
        // The size check reads the current length, so a file already over 512000 bytes gets
        // nothing appended.
        if (file.length() > sMaxDumpFileSize) {
            return;
        }
        
        String log = logJsonString + "\n";
        Log.d(TAG, "save log:"+log);
        
        synchronized(sLock) {
            try {
                // Opens the file in app-private storage in append mode under sLock, so a
                // concurrent delete cannot run in between.
                FileOutputStream fos = ResourceUtil.getContext().openFileOutput(sTermsDataFileName, Context.MODE_APPEND);
                try {
                    fos.write(log.getBytes());
                } finally {
                    fos.close();
                }
            } catch (Exception e) {
                // Write failures are only logged and never reach the caller.
                Log.d(TAG, e.toString(), e);
            }
        }
    }
    
    private void readTermsDataFile() {
        Log.d(TAG, "readTermsDataFile");
        // Runs the read in the background and discards both its result and any exception.
        HSPThreadPoolManager.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    getInstance().readTermsDataFileSync();
                } catch(Exception e) {
                    /* intentionally suppress exception */
                }
            }
        });
    }
    
    private Map<Long, List<HSPTermsOfService>> readTermsDataFileSync() throws Exception {
        // Later lines replace earlier entries for the same member, because each parsed key is put
        // into the map.
        Log.d(TAG, "readTermsDataFileSync");
        // Each line is parsed as one JSON object, and every member in it is read. A missing file
        // yields an empty map, not an error.
        Map<Long, List<HSPTermsOfService>> resultMap = new HashMap<Long, List<HSPTermsOfService>>();
        BufferedReader buffer = null;
        try {
            File file = new File(ResourceUtil.getContext().getFilesDir(), sTermsDataFileName);
            if (file.isFile()) {
                buffer = new BufferedReader(new FileReader(file));
                String line = buffer.readLine(); 
                // The label lets the inner catch blocks abandon all remaining lines at once.
                lines:
                while (line != null) {
                    Log.v(TAG, line);
                    JSONObject json = new JSONObject(line);
                    Iterator<String> keys = json.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        try {
                            // A key that is not a number ends reading; the entries parsed so far
                            // are still returned.
                            Long elemKey = Long.parseLong(key);
                            List<HSPTermsOfService> elemTerms = new ArrayList<HSPTermsOfService>();
                            JSONArray array = json.getJSONArray(key);
                            
                            StringBuilder builder = new StringBuilder(elemKey.toString());
                            
                            for (int i = 0; i < array.length(); i++) { 
                                JSONObject jsonTerm = array.getJSONObject(i);
                                // Array elements without a category are skipped.
                                if (jsonTerm.has("category")) {
                                    HSPTermsOfService elemTerm = new HSPTermsOfService();
                                    
                                    if(i == 0) {
                                        builder.append(" : [");
                                    } else {
                                        builder.append(", ");
                                    }
                                    
                                    if (jsonTerm.has("category")) {
                                        elemTerm.category = jsonTerm.getString("category");
                                        builder.append(elemTerm.category);
                                    }

                                    builder.append("(");
                                    if (jsonTerm.has("answer")) {
                                        // A value that is not a boolean throws here, which ends
                                        // reading just like a bad key.
                                        elemTerm.answer = jsonTerm.getBoolean("answer");
                                        builder.append(elemTerm.answer);
                                    }
                                    builder.append(")");

                                    if (jsonTerm.has("firstDate")) {
                                        elemTerm.firstDate = jsonTerm.getString("firstDate");
                                    }
                                    if (jsonTerm.has("modDate")) {
                                        elemTerm.modDate = jsonTerm.getString("modDate");
                                    }
                                    elemTerms.add(elemTerm);
                                }
                            }
                            builder.append("]");
                            Log.v(TAG, builder.toString());
                            resultMap.put(elemKey, elemTerms);
                        } catch(NumberFormatException ne) {
                            ne.printStackTrace();
                            Log.w(TAG, "Wrong memberNo ["+key+"] : " + ne.getMessage());
                            break lines;
                        } catch(Exception e) {
                            e.printStackTrace();
                            Log.w(TAG, e.getMessage());
                            break lines;
                        }
                    }
                    line = buffer.readLine();
                }
                buffer.close();
                return resultMap;
            } else {
                Log.d(TAG, file.getCanonicalPath() + " is not existed");
                return resultMap;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "Exception : " + e.getMessage());
            if (buffer != null) {
                buffer.close();
            }
            throw e;
        }
    }
    
    /**
     * Fire-and-forget wrapper that merges the terms into the file on a pool thread.
     */
    private void updateTermsDataFile(final long memberNo, final List<HSPTermsOfService> terms) {
        Log.d(TAG, "updateTermsDataFile");
        HSPThreadPoolManager.execute(new Runnable() {
            @Override
            public void run() {
                getInstance().updateTermsDataFileSync(memberNo, terms);
            }
        });
    }
    /**
     * Merges the terms into the member's stored list: new terms win over stored ones with the same
     * category, ignoring case, and stored terms with other categories are appended after them.
     * Example: stored [A:Y, B:N] and new [a:N] give [a:N, B:N]. Null terms count as an empty list.
     */
    private void updateTermsDataFileSync(final long memberNo, List<HSPTermsOfService> terms) {
        Log.d(TAG, "updateTermsDataFileSync");
        Map<Long, List<HSPTermsOfService>> map;
        try {
            map = readTermsDataFileSync();
        } catch (Exception e) {
            map = new HashMap<Long, List<HSPTermsOfService>>();
        }
        
        List<HSPTermsOfService> newTerms = new ArrayList<HSPTermsOfService>();
        if (terms != null && terms.size() > 0) {
            newTerms.addAll(terms);
        }
        
        if (map.containsKey(memberNo)) {
            List<HSPTermsOfService> storedTerms = map.get(memberNo);
            // keep stored terms whose category is not in the new list
            for (HSPTermsOfService storedTerm : storedTerms) {
                boolean hasSameValue = false;
                for (HSPTermsOfService newTerm : newTerms) {
                    if (newTerm.category != null 
                            && storedTerm.category != null 
                            && newTerm.category.equalsIgnoreCase(storedTerm.category)) {
                        hasSameValue = true;
                        break;
                    }
                }
                if (!hasSameValue) {
                    newTerms.add(storedTerm);
                }
            }
        }
        
        // An empty merge leaves the member without an entry, yet the file is still rewritten
        // below.
        if (newTerms.size() > 0) {
            map.put(memberNo, newTerms);
        }
        // The whole file is replaced: deleted, then written as a single JSON line.
        deleteTermsDataFileSync();
        writeTermsDataFileSync(makeJsonString(map));
    }

    /**
     * Moves consents saved before login, under a member number below 1, to the logged-in member.
     */
    private void updateNotLoggedInDataSync() {
        Log.d(TAG, "updateTermsDataFileSync");
        
        long sno = HSPCore.getInstance().getMemberNo();
        // With no logged-in member there is nowhere to move them, so the file is left untouched.
        if (sno < 1) {
            return;
        }
        
        Map<Long, List<HSPTermsOfService>> map;
        try {
            map = readTermsDataFileSync();
        } catch (Exception e) {
            map = new HashMap<Long, List<HSPTermsOfService>>();
        }
        
        Set<Long> keySet = map.keySet();
        for (Long key : keySet) {
            // Only the first key below 1 found in the key set is handled per call.
            if (key < 1) {
                List<HSPTermsOfService> val = new ArrayList<HSPTermsOfService>();
                val.addAll(map.get(key));
                map.remove(key);
                // When the member already has an entry, the file is first written without the old
                // key. The moved terms are then merged through updateTermsDataFileSync, where they
                // win over the member's stored terms in the same category.
                if (map.containsKey(sno)) {
                    deleteTermsDataFileSync();
                    writeTermsDataFileSync(makeJsonString(map));
                    updateTermsDataFileSync(sno, val);
                    return;
                }
                
                map.put(sno, val);
                // The loop ends right after the map is changed, so the key-set iteration never
                // continues over a modified HashMap.
                break;
            }
        }
        deleteTermsDataFileSync();
        writeTermsDataFileSync(makeJsonString(map));
    }

    private void deleteTermsDataFileSync() {
        // Shares sLock with appending; deleting a missing file just logs false.
        synchronized(sLock) {
            File file = new File(ResourceUtil.getContext().getFilesDir(), sTermsDataFileName);
            boolean isDeleted = file.delete();
            Log.d(TAG, "file path:"+file.getAbsolutePath()+", isDeleted : "+isDeleted);
        }
    }
}
