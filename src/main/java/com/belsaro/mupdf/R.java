package com.belsaro.mupdf;

public final class R {

    private R() {}

    public static final class animator {
        public static final int info = 0x7f020003;

        private animator() {}
    }
    public static final class drawable {
        public static final int busy = 0x7f08009d;
        public static final int button = 0x7f08009e;
        public static final int darkdenim3 = 0x7f0800ce;
        public static final int ic_annot = 0x7f0800dc;
        public static final int ic_annotation = 0x7f0800dd;
        public static final int ic_arrow_left = 0x7f0800de;
        public static final int ic_arrow_right = 0x7f0800df;
        public static final int ic_arrow_up = 0x7f0800e0;
        public static final int ic_cancel = 0x7f0800e3;
        public static final int ic_check = 0x7f0800e4;
        public static final int ic_clipboard = 0x7f0800e6;
        public static final int ic_dir = 0x7f0800e7;
        public static final int ic_doc = 0x7f0800e8;
        public static final int ic_highlight = 0x7f0800f7;
        public static final int ic_link = 0x7f0800fa;
        public static final int ic_list = 0x7f0800fc;
        public static final int ic_magnifying_glass = 0x7f0800fe;
        public static final int ic_more = 0x7f080103;
        public static final int ic_pen = 0x7f080112;
        public static final int ic_print = 0x7f080116;
        public static final int ic_reflow = 0x7f080117;
        public static final int ic_select = 0x7f080119;
        public static final int ic_strike = 0x7f08011c;
        public static final int ic_trash = 0x7f08011e;
        public static final int ic_underline = 0x7f08011f;
        public static final int ic_updir = 0x7f080120;
        public static final int icon = 0x7f080123;
        public static final int page_num = 0x7f08014d;
        public static final int search = 0x7f08015c;
        public static final int seek_progress = 0x7f08015d;
        public static final int seek_thumb = 0x7f08015e;
        public static final int tiled_background = 0x7f080161;

        private drawable() {}
    }
    public static final class color {
        public static final int busy_indicator = 0x7f060032;
        public static final int button_normal = 0x7f060035;
        public static final int button_pressed = 0x7f060036;
        public static final int canvas = 0x7f06003c;
        public static final int page_indicator = 0x7f0600d6;
        public static final int seek_progress = 0x7f0600f4;
        public static final int seek_thumb = 0x7f0600f5;
        public static final int text_border_focused = 0x7f060103;
        public static final int text_border_normal = 0x7f060104;
        public static final int text_border_pressed = 0x7f060105;
        public static final int text_normal = 0x7f060106;
        public static final int text_pressed = 0x7f060107;
        public static final int toolbar = 0x7f060109;

        private color() {}
    }
    public static final class id {
        public static final int acceptButton = 0x7f09000b;
        public static final int annotType = 0x7f09002e;
        public static final int cancelAcceptButton = 0x7f09008a;
        public static final int cancelAnnotButton = 0x7f09008b;
        public static final int cancelDeleteButton = 0x7f09008c;
        public static final int cancelMoreButton = 0x7f09008d;
        public static final int cancelSearch = 0x7f09008e;
        public static final int copyTextButton = 0x7f0900b7;
        public static final int deleteButton = 0x7f0900cd;
        public static final int deleteLabel = 0x7f0900ce;
        public static final int docNameText = 0x7f0900dc;
        public static final int editAnnotButton = 0x7f0900e3;
        public static final int highlightButton = 0x7f090115;
        public static final int icon = 0x7f09011b;
        public static final int info = 0x7f090135;
        public static final int inkButton = 0x7f090136;
        public static final int linkButton = 0x7f090174;
        public static final int lowerButtons = 0x7f0901a4;
        public static final int moreButton = 0x7f0901cf;
        public static final int name = 0x7f0901d4;
        public static final int outlineButton = 0x7f090206;
        public static final int page = 0x7f090208;
        public static final int pageNumber = 0x7f090209;
        public static final int pageSlider = 0x7f09020a;
        public static final int printButton = 0x7f090220;
        public static final int reflowButton = 0x7f090243;
        public static final int searchBack = 0x7f090262;
        public static final int searchButton = 0x7f090263;
        public static final int searchForward = 0x7f090264;
        public static final int searchText = 0x7f090265;
        public static final int strikeOutButton = 0x7f090291;
        public static final int switcher = 0x7f090299;
        public static final int title = 0x7f0902b2;
        public static final int topBar0Main = 0x7f0902ba;
        public static final int topBar1Search = 0x7f0902bb;
        public static final int topBar2Annot = 0x7f0902bc;
        public static final int topBar3Delete = 0x7f0902bd;
        public static final int topBar4More = 0x7f0902be;
        public static final int topBar5Accept = 0x7f0902bf;
        public static final int underlineButton = 0x7f09030e;
        public static final int webview = 0x7f09031c;

        private id() {}
    }
    public static final class layout {
        public static final int buttons = 0x7f0c0020;
        public static final int main = 0x7f0c006d;
        public static final int outline_entry = 0x7f0c0094;
        public static final int picker_entry = 0x7f0c00af;
        public static final int print_dialog = 0x7f0c00b8;
        public static final int textentry = 0x7f0c00e5;

        private layout() {}
    }
    public static final class string {
        public static final int accept = 0x7f10002d;
        public static final int app_name = 0x7f100043;
        public static final int cancel = 0x7f10005f;
        public static final int cannot_open_buffer = 0x7f100060;
        public static final int cannot_open_document = 0x7f100061;
        public static final int cannot_open_document_Reason = 0x7f100062;
        public static final int cannot_open_file_Path = 0x7f100063;
        public static final int choose_value = 0x7f100068;
        public static final int copied_to_clipboard = 0x7f100097;
        public static final int copy = 0x7f100098;
        public static final int copy_text = 0x7f100099;
        public static final int copy_text_to_the_clipboard = 0x7f10009a;
        public static final int delete = 0x7f1000a1;
        public static final int dismiss = 0x7f1000a5;
        public static final int document_has_changes_save_them_ = 0x7f1000b2;
        public static final int draw_annotation = 0x7f1000b6;
        public static final int edit_annotations = 0x7f1000b8;
        public static final int enter_password = 0x7f1000ba;
        public static final int entering_reflow_mode = 0x7f1000bb;
        public static final int fill_out_text_field = 0x7f1000cc;
        public static final int format_currently_not_supported = 0x7f1000d0;
        public static final int highlight = 0x7f1000dd;
        public static final int ink = 0x7f1000e3;
        public static final int leaving_reflow_mode = 0x7f100134;
        public static final int more = 0x7f100149;
        public static final int no = 0x7f1001e3;
        public static final int no_further_occurrences_found = 0x7f1001e5;
        public static final int no_media_hint = 0x7f1001e6;
        public static final int no_media_warning = 0x7f1001e7;
        public static final int no_text_selected = 0x7f1001e8;
        public static final int not_supported = 0x7f1001e9;
        public static final int nothing_to_save = 0x7f1001eb;
        public static final int okay = 0x7f1001f7;
        public static final int outline_title = 0x7f1001fa;
        public static final int parent_directory = 0x7f1001fb;
        public static final int picker_title_App_Ver_Dir = 0x7f100202;
        public static final int print = 0x7f100206;
        public static final int print_failed = 0x7f10020c;
        public static final int save = 0x7f10021e;
        public static final int search = 0x7f100220;
        public static final int search_backwards = 0x7f100222;
        public static final int search_document = 0x7f100223;
        public static final int search_forwards = 0x7f100224;
        public static final int searching_ = 0x7f100226;
        public static final int select = 0x7f100227;
        public static final int select_text = 0x7f10022c;
        public static final int strike_out = 0x7f100235;
        public static final int text_not_found = 0x7f10023b;
        public static final int toggle_links = 0x7f10024c;
        public static final int toggle_reflow_mode = 0x7f10024d;
        public static final int underline = 0x7f10024f;
        public static final int version = 0x7f100253;
        public static final int yes = 0x7f100257;

        private string() {}
    }
    public static final class style {
        public static final int AppBaseTheme = 0x7f110007;

        private style() {}
    }
}
