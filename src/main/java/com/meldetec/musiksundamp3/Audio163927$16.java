package com.meldetec.musiksundamp3;

/*static */final class Audio163927$16 implements StreamInfoTask.DownloadListener {
	final Audio163927 this$0;
	
	Audio163927$16(Audio163927 this$0, final AudioItem item) {
		super();
		this.this$0 = this$0;	
		this.item = item;
	}

	final AudioItem item;

	@Override
	public final void onLoaded(LoadResult load_result) {
		this.this$0.showTrackInfo(this.item, load_result);
	}

	@Override
	public final void onContent(String content, int count) {
		// Only counts -1 and -3 keep the content. -2 and any other value are ignored.
		switch (count) {
			case -1:
			case -3: {
					this.this$0.lastHtml = content;
				}
				break;
			case -2:
			default: {
				}
		}
	}
}
