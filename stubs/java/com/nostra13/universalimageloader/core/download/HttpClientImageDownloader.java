/*
 * Stand-in for the image loader's HttpClient-based downloader (HttpClientImageDownloader), which the
 * served universal-image-loader versions that hold core.listener no longer ship: network images are
 * fetched through the given Apache HttpClient, other sources as BaseImageDownloader does.
 */
package com.nostra13.universalimageloader.core.download;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;

public class HttpClientImageDownloader extends BaseImageDownloader {
	private final HttpClient httpClient;

	public HttpClientImageDownloader(Context context, HttpClient httpClient) {
		super(context);
		this.httpClient = httpClient;
	}

	@Override
	protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
		HttpResponse response = httpClient.execute(new HttpGet(imageUri));
		int status = response.getStatusLine().getStatusCode();
		if (status / 100 != 2) {
			if (response.getEntity() != null) response.getEntity().consumeContent(); // frees the client's one connection for the next picture
			throw new IOException("HTTP " + status + " for " + imageUri);
		}
		return new BufferedHttpEntity(response.getEntity()).getContent();
	}
}
