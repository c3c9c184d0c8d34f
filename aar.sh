#!/usr/bin/env bash
# 构建的一步（pom.xml 在 generate-sources 调用）：解包 Maven 复制出来的 AAR，
# 把各自的 classes.jar 解到 classes（测试用的解到 test-classes），
# 用 Debian 的 aapt 把应用和库的 res 打成 Robolectric 读取的资源 APK，并生成库的 R 类。
set -euo pipefail
base=$1
target=$2
framework=/usr/share/android-framework-res/framework-res.apk
res_args=()
packages=()

for kind in main test; do
    out=$target/classes
    [ "$kind" = test ] && out=$target/test-classes
    mkdir -p "$out"
    for aar in "$target/aar/$kind"/*.aar; do
        [ -e "$aar" ] || continue
        dir=${aar%.aar}
        rm -rf "$dir"
        mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
        if [ -f "$dir/classes.jar" ]; then
            (cd "$out" && jar xf "$dir/classes.jar")
        fi
        [ "$kind" = main ] || continue
        if [ -d "$dir/res" ]; then
            # aapt 1 不认识 <id name="…"/>，改写成 <item type="id" name="…"/>
            if [ -f "$dir/res/values/values.xml" ]; then
                sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' "$dir/res/values/values.xml"
            fi
            res_args+=(-S "$dir/res")
        fi
        # 库的代码引用自己的 R：R.txt 不空的库都要生成 R 类
        [ -s "$dir/R.txt" ] || continue
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        # androidx.fragment.R 是提交的源文件；androidx.appcompat 由 --custom-package 生成
        case "$package" in
            androidx.fragment|androidx.appcompat) ;;
            *) packages+=("$package") ;;
        esac
    done
done

rm -rf "$target/generated-sources/aapt"
mkdir -p "$target/generated-sources/aapt"
extra=$(IFS=:; echo "${packages[*]}")
# --custom-package 让 aapt 不再生成应用自己的 R（com.calvovio.h5game.R 是提交的源文件）
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    -I "$framework" \
    -J "$target/generated-sources/aapt" \
    --custom-package androidx.appcompat \
    --extra-packages "$extra" \
    -F "$target/resources.ap_"

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.calvovio.h5game
PROPS
