/*
 * Declares the photo upload as one multipart POST to kahayapi/UploadFoto.php, resolved against the
 * Retrofit base URL, with the reply read as a String.
 */
package com.galdemex.kits.galdemex.Remote;

import okhttp3.MultipartBody;
import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface IUploadAPI {
    @Multipart
    @POST("kahayapi/UploadFoto.php")
    Call<String> uploadFile(@Part MultipartBody.Part file);
}
