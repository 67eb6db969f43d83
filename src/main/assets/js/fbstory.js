/*
 * Run when the download button is tapped while a Facebook story is open. Reports the story's
 * media now on screen to FBStory.getStoryUrl: the playing video's source, else the largest
 * visible picture, or "" when there is none.
 */
(function () {
    function area(el) {
        var r = el.getBoundingClientRect();
        var w = Math.min(r.right, window.innerWidth) - Math.max(r.left, 0);
        var h = Math.min(r.bottom, window.innerHeight) - Math.max(r.top, 0);
        return w > 0 && h > 0 ? w * h : 0;
    }

    function best(list, url) {
        var found = '', max = 0;
        for (var i = 0; i < list.length; i++) {
            var u = url(list[i]) || '', a = area(list[i]);
            if (u && u.indexOf('blob:') !== 0 && u.indexOf('data:') !== 0 && a > max) {
                found = u;
                max = a;
            }
        }
        return found;
    }

    var url = best(document.querySelectorAll('video'), function (v) {
        return v.currentSrc || v.src || (v.querySelector('source') || {}).src;
    });
    if (!url) {
        url = best(document.querySelectorAll('img'), function (img) {
            return img.naturalWidth >= 200 ? img.currentSrc || img.src : '';
        });
    }
    FBStory.getStoryUrl(url);
})();
