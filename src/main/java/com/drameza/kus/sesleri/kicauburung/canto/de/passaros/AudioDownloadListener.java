package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

/**
 * Classe do listener de download de uma faixa de áudio.
 */
final class AudioDownloadListener implements TrackFetcher.TrackCallback {

	/**
	 * Instancia do audio.
	 */
	final Audio151780 audio;
	/**
	 * Item de áudio correspondente ao download.
	 */
	final AudioItem item;

/**
 * Construtor padrão.
 * @param audio1 Instancia do audio.
 * @param audioItem1 Item de audio correspondente ao download.
 */
	AudioDownloadListener(Audio151780 audio1, AudioItem audioItem1) {
		super();
		audio = audio1;
		item = audioItem1;
	}

	/**
	 * Indicar que ocorreu um erro.
	 * @param message Mensagem do erro.
	 * @param errorId Identificador do erro.
	 */
	@Override
	public final void onError(String message, int errorId) {
		// Only -1 and -3 record the message in errorMessage. -2 and every other code leave the
		// previous value untouched.
		switch(errorId) {
		case -2:
		default:
			break;
		case -3:
		case -1:
			audio.errorMessage = message;
			break;
		}
	}
	/**
	 * Indicar que o download foi bem-sucedido.
	 * @param details Informação sobre a faixa baixada.
	 */
	@Override
	public final void onResult(TrackResult details) {
		audio.handleTrackResult(item, details);
	}
}
