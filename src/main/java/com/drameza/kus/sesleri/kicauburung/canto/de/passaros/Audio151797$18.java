package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

final class Audio151797$18 implements Runnable {
    final Audio151797 owner;
    final AudioItem item;


    Audio151797$18(Audio151797 audioitems, AudioItem aitem) {
        owner = audioitems;
        item = aitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio151797.access$5300(owner);
        Audio151797.access$5500(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoDescription = "";
        owner.infoComment = "";
        owner.infoPath = item.path;
        Audio151797.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
