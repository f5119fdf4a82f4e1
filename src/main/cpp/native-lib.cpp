// The app's predictor behind db/JNIClass: a random forest from OpenCV's ml module, trained on the
// launch histories (one sample per HistoryItem, labelled with its app id), that ranks the app ids
// for the current state by the trees' votes.
#include <jni.h>

#include <opencv2/core.hpp>
#include <opencv2/ml.hpp>

#include <algorithm>
#include <string>
#include <vector>

// The eight features, in the order HistoryItem declares them and getCurrentState builds them.
static const int FEATURES = 8;
static const char *FIELDS[FEATURES] = {"time", "wificonn", "blueconn", "gpson", "earjconn", "powerconn", "weekend", "weekday"};

static std::string toStdString(JNIEnv *env, jstring str) {
    const char *chars = env->GetStringUTFChars(str, nullptr);
    std::string result(chars);
    env->ReleaseStringUTFChars(str, chars);
    return result;
}

extern "C" JNIEXPORT jstring JNICALL
Java_com_go772_floatingai_db_JNIClass_trainPredData(JNIEnv *env, jobject, jstring path, jobject data) {
    jclass listClass = env->GetObjectClass(data);
    jmethodID sizeMethod = env->GetMethodID(listClass, "size", "()I");
    jmethodID getMethod = env->GetMethodID(listClass, "get", "(I)Ljava/lang/Object;");
    int rows = env->CallIntMethod(data, sizeMethod);
    if (rows == 0) {
        return env->NewStringUTF("");
    }

    // Every item is a HistoryItem, so the field ids are looked up once, on the first.
    jobject first = env->CallObjectMethod(data, getMethod, 0);
    jclass itemClass = env->GetObjectClass(first);
    jfieldID idField = env->GetFieldID(itemClass, "id", "I");
    jfieldID featureFields[FEATURES];
    for (int f = 0; f < FEATURES; f++) {
        featureFields[f] = env->GetFieldID(itemClass, FIELDS[f], "F");
    }
    env->DeleteLocalRef(itemClass);
    env->DeleteLocalRef(first);

    cv::Mat samples(rows, FEATURES, CV_32F);
    cv::Mat labels(rows, 1, CV_32S);
    for (int i = 0; i < rows; i++) {
        jobject item = env->CallObjectMethod(data, getMethod, i);
        labels.at<int>(i) = env->GetIntField(item, idField);
        for (int f = 0; f < FEATURES; f++) {
            samples.at<float>(i, f) = env->GetFloatField(item, featureFields[f]);
        }
        env->DeleteLocalRef(item);
    }

    try {
        cv::Ptr<cv::ml::RTrees> forest = cv::ml::RTrees::create();
        forest->setMaxDepth(10);
        forest->setMinSampleCount(1);
        forest->setTermCriteria(cv::TermCriteria(cv::TermCriteria::MAX_ITER, 50, 0));
        forest->train(cv::ml::TrainData::create(samples, cv::ml::ROW_SAMPLE, labels));
        forest->save(toStdString(env, path));
    } catch (const cv::Exception &e) {
        return env->NewStringUTF(e.what());
    }
    return env->NewStringUTF("");
}

extern "C" JNIEXPORT jstring JNICALL
Java_com_go772_floatingai_db_JNIClass_getPredApps(JNIEnv *env, jobject, jstring path, jint nums, jobject data) {
    jclass listClass = env->GetObjectClass(data);
    jmethodID getMethod = env->GetMethodID(listClass, "get", "(I)Ljava/lang/Object;");
    cv::Mat state(1, FEATURES, CV_32F);
    for (int f = 0; f < FEATURES; f++) {
        jobject value = env->CallObjectMethod(data, getMethod, f);
        jclass floatClass = env->GetObjectClass(value);
        state.at<float>(f) = env->CallFloatMethod(value, env->GetMethodID(floatClass, "floatValue", "()F"));
        env->DeleteLocalRef(floatClass);
        env->DeleteLocalRef(value);
    }

    std::string result;
    try {
        cv::Ptr<cv::ml::RTrees> forest = cv::ml::RTrees::load(toStdString(env, path));
        // Row 0 holds the trained ids, row 1 the votes each got for this state.
        cv::Mat votes;
        forest->getVotes(state, votes, 0);
        std::vector<int> order(votes.cols);
        for (int c = 0; c < votes.cols; c++) {
            order[c] = c;
        }
        std::stable_sort(order.begin(), order.end(), [&votes](int a, int b) {
            return votes.at<int>(1, a) > votes.at<int>(1, b);
        });
        for (int i = 0; i < votes.cols && i < nums; i++) {
            if (i > 0) {
                result += "/";
            }
            result += std::to_string(votes.at<int>(0, order[i]));
        }
    } catch (const cv::Exception &) {
        result = "";
    }
    return env->NewStringUTF(result.c_str());
}
