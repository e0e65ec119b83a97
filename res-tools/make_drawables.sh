#!/bin/sh
# Draws the placeholder PNGs of res/drawable: one solid shape, a colour per image (its pressed or
# selected twin in a darker shade) and a short readable word. Needs ImageMagick (apt-get install
# imagemagick); /usr/bin/convert is called by path since a stub may shadow it on PATH.
set -e
cd "$(dirname "$0")/../res" && mkdir -p drawable
C=/usr/bin/convert
F=/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf
# img NAME SIZE COLOUR TEXT [POINTSIZE] [SHAPE: box|pin]
img() {
  w=${2%x*}; h=${2#*x}
  if [ "${6:-box}" = pin ]; then shape="circle $((w/2-1)),$((h/2-1)) $((w/2-1)),1"
  else shape="roundrectangle 0,0 $((w-1)),$((h-1)) 6,6"; fi
  $C -size "$2" xc:none -fill "$3" -draw "$shape" -font "$F" -pointsize "${5:-11}" \
     -fill white -gravity center -annotate +0+0 "$4" \
     -depth 8 -strip -define png:exclude-chunks=date,time "drawable/$1.png"
}
img alert_dialog_icon 48x48 '#E65100' '!' 28
img android_logo 48x48 '#7CB342' 'Logo'
img icon 48x48 '#1565C0' 'Zuji'
img ic_missing_thumbnail_picture 48x48 '#757575' '?' 28
for d in left right; do
  a='<'; [ $d = right ] && a='>'
  img btn_camera_arrow_$d 48x48 '#546E7A' "$a" 24
  img btn_camera_arrow_${d}_default 48x48 '#546E7A' "$a" 24
  img btn_camera_arrow_${d}_press 48x48 '#263238' "$a" 24
  img btn_camera_arrow_${d}_selected 48x48 '#0277BD' "$a" 24
done
img camera 48x48 '#00897B' 'Camera' 10;   img cameraonclick 48x48 '#004D40' 'Camera' 10
img camera_l 48x48 '#C62828' 'Shoot';     img camera_p 48x48 '#7F0000' 'Shoot'
img gallery 48x48 '#6A1B9A' 'Gallery' 10; img galleryonclick 48x48 '#38006B' 'Gallery' 10
img gallery_l 48x48 '#8E24AA' 'Gallery' 10; img gallery_p 48x48 '#4A0072' 'Gallery' 10
img layer 48x48 '#2E7D32' 'Layer';        img layeronclick 48x48 '#1B5E20' 'Layer'
img zoomin 48x48 '#1565C0' 'Zoom\n+';     img zoominonclick 48x48 '#0D47A1' 'Zoom\n+'
img zoomout 48x48 '#1565C0' 'Zoom\n-';    img zoomoutonclick 48x48 '#0D47A1' 'Zoom\n-'
img mylocation 48x48 '#EF6C00' 'My\nplace'; img mylocationonclick 48x48 '#A33D00' 'My\nplace'
img image_info 48x48 '#0288D1' 'Info';    img image_info_select 48x48 '#01579B' 'Info'
img upload 48x48 '#43A047' 'Upload' 10;   img upload_select 48x48 '#1B5E20' 'Upload' 10
img download 48x48 '#3949AB' 'Down' ;     img download_select 48x48 '#1A237E' 'Down'
img show_photo 48x48 '#00ACC1' 'Show';    img hide_photo 48x48 '#006064' 'Hide'
img tab_local 32x32 '#5D4037' 'SD' ;      img tab_upload 32x32 '#43A047' 'Up'
img tab_download 32x32 '#3949AB' 'Dn'
img uploading 24x24 '#43A047' 'Up' 9;     img downloading 24x24 '#3949AB' 'Dn' 9
img location 32x32 '#D81B60' 'Me' 11 pin
img mycenter 32x32 '#E53935' 'P' 14 pin;  img mycenterselected 32x32 '#1E88E5' 'P' 14 pin
img menu_gallery 48x48 '#6A1B9A' 'Photos' 10; img menu_user 48x48 '#00897B' 'User'
img menu_setting 48x48 '#546E7A' 'Set';   img menu_idea 48x48 '#F9A825' 'Idea'
img menu_markall 48x48 '#2E7D32' 'All';   img menu_unmarkall 48x48 '#757575' 'None'
img menu_delete 48x48 '#C62828' 'Del';    img menu_upload 48x48 '#43A047' 'Upload' 10
n=0
for r in '☆☆☆☆☆' '★☆☆☆☆' '★★☆☆☆' '★★★☆☆' '★★★★☆' '★★★★★'; do
  img rating$n 80x16 '#FF8F00' "$r" 11; n=$((n+1))
done
