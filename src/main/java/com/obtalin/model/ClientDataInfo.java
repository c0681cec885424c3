/*
 * Client session values with defaults: empty device id, region 1, no account fetched, and a face
 * list created with the object.
 */
package com.obtalin.model;

import com.obtalin.im.model.FaceList;

public class ClientDataInfo {
    public String fbToken;
    public Boolean bGetAccount = false;

    public String deviceId = "";
    public int region = 1;

    private FaceList m_faceList;
    public FaceList getFaceList() {
        return m_faceList;
    }
    public ClientDataInfo()
    {
        m_faceList = new FaceList();
    }
}
