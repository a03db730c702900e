document.title += " 2";
