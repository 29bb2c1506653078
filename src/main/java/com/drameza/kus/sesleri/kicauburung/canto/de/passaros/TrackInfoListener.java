package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

/**
 * Ouvinte das informações da faixa atual.
 */
final class TrackInfoListener implements TrackInfoCallback {

	/**
	 * Ponteiro de instancia para o player da reprodução.
	 */
	final Audio151780 audio;
	/**
	 * Item de reprodução de áudio.
	 */
	final AudioItem item;

	/**
	 * Construtor padrão.
	 * @param audio1 Instancia do áudio a partir da classe principal.
	 * @param audioItem1 Item de áudio a ser tocado.
	 */
	TrackInfoListener(Audio151780 audio1, AudioItem audioItem1) {
		super();
		audio = audio1;
		item = audioItem1;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown. When info is null, artist, album and year
		// become empty strings so values from an earlier track do not remain.
		audio.removeDialog(3);
		audio.resetTrackState();
		audio.trackTitle = item.title;
		if(info != null) {
			audio.trackArtist = info.artist;
			audio.trackAlbum = info.album;
			audio.trackYear = info.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackComment = "";
		audio.trackFile = item.path;
		// applyTrackDetails runs only after every field is assigned, so it sees this track's
		// values.
		audio.applyTrackDetails();
		audio.trackDialogRequested = true;
		audio.refreshTrackDialog();
		audio.showDialog(2);
	}
}
