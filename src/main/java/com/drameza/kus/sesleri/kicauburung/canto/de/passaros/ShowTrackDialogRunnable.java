package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

/**
 * Classe de execução assincrona para componente de faixa referente ao audio do tipo item.
 */
final class ShowTrackDialogRunnable implements Runnable {

	/**
	 * Ponteiro de referencia dessa instancia de audio.
	 */
	final Audio151780 audio;
	/**
	 * Instancia do item de audio.
	 */
	final AudioItem item;

	/**
	 * Construtor padrão.
	 * @param a Instancia de audio que representa a classe do reprodutor de áudio.
	 * @param audioItem Instancia do audio do tipo item.
	 */
	ShowTrackDialogRunnable(Audio151780 a, AudioItem audioItem) {
		super();
		audio = a;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Unlike TrackInfoListener, this shows the item with no metadata. Artist, album, year and
		// comment are always empty, and refreshTrackDialog runs before the fields are set.
		audio.removeDialog(3);
		audio.resetTrackState();
		audio.refreshTrackDialog();
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackComment = "";
		audio.trackFile = item.path;
		audio.applyTrackDetails();
		audio.trackDialogRequested = true;
		audio.showDialog(2);
	}
}
