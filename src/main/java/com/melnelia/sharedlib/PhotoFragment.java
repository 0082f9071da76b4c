package com.melnelia.sharedlib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

public class PhotoFragment extends Fragment {
    private ImageView mPhoto;
    private String mFilename;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo, container, false);

        mPhoto = view.findViewById(R.id.image_view_photo);
        // setFilename must run before the fragment is added. The name is kept in the arguments, so
        // a fragment the system recreates loads the same file.
        mFilename = requireArguments().getString("filename");
        Glide.with(getContext()).load(mFilename).into(mPhoto);

        return view;
    }

    void setFilename(String filename) {
        Bundle args = new Bundle();
        args.putString("filename", filename);
        setArguments(args);
    }
}
