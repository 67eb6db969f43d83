/*
 * Injected into m.facebook.com after every resource load, so it marks what it has wired and may
 * run any number of times. A tap on a video hands it to FBDownloader.processVideo(src, videoId,
 * details, thumbnail): details is the URI-encoded JSON {src, width, height, videoURL, thumbUrl},
 * or "" when no source is known, which makes the app fetch the video by its id. A touch on a
 * photo hands the photo's HTML to imagelistener.openImage for the long-press menu.
 */
(function () {
    function store(el) {
        try {
            return JSON.parse(el.getAttribute('data-store') || '{}') || {};
        } catch (e) {
            return {};
        }
    }

    function videoId(d) {
        var id = d.videoID || d.video_id || '';
        var m = id ? null : /(?:\/videos\/(?:[^\/?]+\/)?|[?&]v=|\/reel\/)(\d+)/.exec(d.videoURL || location.href);
        return String(m ? m[1] : id);
    }

    function send(box, video) {
        var d = store(box);
        var thumb = box.querySelector('[style*="background-image"]');
        thumb = thumb && /url\((['"]?)(.*?)\1\)/.exec(thumb.getAttribute('style'));
        var src = d.src || '';
        if (!src && video) {
            src = video.currentSrc || video.src || (video.querySelector('source') || {}).src || '';
        }
        if (src.indexOf('blob:') === 0) {
            src = '';
        }
        var id = videoId(d);
        var info = src ? JSON.stringify({
            src: src,
            width: parseInt(d.width || (video && video.videoWidth) || 0, 10),
            height: parseInt(d.height || (video && video.videoHeight) || 0, 10),
            videoURL: d.videoURL || (id ? 'https://www.facebook.com/video.php?v=' + id : location.href),
            thumbUrl: (video && video.poster) || ''
        }) : '';
        FBDownloader.processVideo(src, id, encodeURIComponent(info),
            encodeURIComponent(thumb ? thumb[2] : ''));
    }

    function wire(box, video) {
        if (box.getAttribute('data-vd-wired')) {
            return;
        }
        box.setAttribute('data-vd-wired', '1');
        box.addEventListener('click', function (e) {
            e.preventDefault();
            e.stopImmediatePropagation();
            send(box, video || box.querySelector('video'));
        }, true);
    }

    var i, list = document.querySelectorAll('[data-sigil*="inlineVideo"]');
    for (i = 0; i < list.length; i++) {
        wire(list[i], null);
    }
    list = document.querySelectorAll('video');
    for (i = 0; i < list.length; i++) {
        if (!list[i].closest('[data-vd-wired]')) {
            wire(list[i].closest('[data-store]') || list[i], list[i]);
        }
    }

    list = document.querySelectorAll('div[data-sigil="photo-stage marea"], div[data-sigil~="photo-stage"]');
    for (i = 0; i < list.length; i++) {
        if (!list[i].getAttribute('data-vd-photo')) {
            list[i].setAttribute('data-vd-photo', '1');
            list[i].addEventListener('touchstart', function () {
                imagelistener.openImage(this.innerHTML);
            }, {passive: true});
        }
    }
})();
