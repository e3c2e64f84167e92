#!/usr/bin/env bash
# Puts the Android libraries' classes into target/classes and makes the R classes and the
# resource apk that Robolectric reads (see README: the build).
set -euo pipefail
out=target/classes; work=target/android; rm -rf "$work"; mkdir -p "$out" "$work/aar" "$work/r"
java -cp "$COURSIER_CP" coursier.cli.Coursier fetch -q -A aar,jar --reconciliation '*:*:relaxed' \
  --bom androidx.compose:compose-bom:2024.12.01 \
  androidx.compose.ui:ui:1.7.6 androidx.compose.foundation:foundation:1.7.6 \
  androidx.compose.material3:material3:1.3.1 androidx.activity:activity-compose:1.9.3 \
  androidx.lifecycle:lifecycle-runtime-ktx:2.8.7 androidx.lifecycle:lifecycle-viewmodel-ktx:2.8.7 \
  androidx.lifecycle:lifecycle-viewmodel-compose:2.8.7 androidx.collection:collection-ktx:1.4.4 \
  androidx.datastore:datastore-preferences:1.1.1 androidx.core:core-ktx:1.15.0 \
  com.squareup.retrofit2:retrofit:2.11.0 com.squareup.retrofit2:converter-gson:2.11.0 \
  com.squareup.okhttp3:logging-interceptor:4.12.0 com.google.android.gms:play-services-tasks:18.2.0 \
  org.jetbrains.kotlinx:kotlinx-coroutines-play-services:1.9.0 io.coil-kt:coil-compose:2.7.0 \
  androidx.compose.ui:ui-test-junit4:1.7.6 androidx.test:monitor:1.8.0 > "$work/files"
skip=(-x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class' 'META-INF/versions/*')
grep '\.jar$' "$work/files" | while read -r f; do unzip -qo "$f" -d "$out" "${skip[@]}" 2>/dev/null || true; done
res=(); pkgs=()
for f in $(grep '\.aar$' "$work/files"); do
  d="$work/aar/$(basename "$f" .aar)"; unzip -qo "$f" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out" "${skip[@]}" 2>/dev/null || true; done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then
    # aapt 1 knows neither <id name=.../> nor android:lStar.
    { grep -rlE '<id name=|android:lStar' "$d/res" || true; } | xargs -r sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d'
    res+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$work/r" -F target/elitebarbershop.apk
# androidx.core reads ColorStateListItem_android_lStar, which aapt 1 can't make.
find "$work/r" -name R.java | xargs sed -i -E \
  's/(public static( final)? int ColorStateListItem_lStar\s*=\s*([0-9]+);)/\1 public static final int ColorStateListItem_android_lStar=\3;/'
javac -nowarn -encoding UTF-8 -d "$out" $(find "$work/r" -name R.java)
