/*
 * Identifies one cached image file by an image id and a quality id. toString joins them with an
 * underscore, so the key ("12", "3") gives "12_3", and that string becomes the file name under the
 * download directory.
 */
package com.galtenia.client;

import java.io.Serializable;

public class DownloadedImageKey implements Serializable {
	private static final long serialVersionUID = 1L;

	private String imageId;
	private String qualityId;

	public DownloadedImageKey() {
	}

	public DownloadedImageKey(String imageId, String qualityId) {
		this.imageId = imageId;
		this.qualityId = qualityId;
	}

	public String getImageId() {
		return imageId;
	}

	public void setImageId(String imageId) {
		this.imageId = imageId;
	}

	public String getQualityId() {
		return qualityId;
	}

	public void setQualityId(String qualityId) {
		this.qualityId = qualityId;
	}

	@Override
	public String toString() {
		return imageId + "_" + qualityId;
	}

	@Override
	public boolean equals(Object o) {
		// Keys are equal when both ids match, a null id matching only null; the contains checks on
		// ImagesManager's processed-key lists rely on this.
		boolean result = false;
		if (o instanceof DownloadedImageKey) {
			DownloadedImageKey obj = (DownloadedImageKey) o;
			if ((imageId == null ? obj.imageId == null : imageId.equals(obj.imageId))
					&& (qualityId == null ? obj.qualityId == null : qualityId.equals(obj.qualityId))) {
				result = true;
			}
		}
		return result;
	}
}
